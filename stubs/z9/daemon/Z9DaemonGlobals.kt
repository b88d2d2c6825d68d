// Stand-in for the daemon's globals: its configuration and database, as the driver reads them.
package z9.daemon

import z9.db.DbFacade

class Z9DaemonGlobals(val daemonConfig: DaemonConfig, val dbFacade: DbFacade)

class DaemonConfig(val lastLockDriverConfig: LastLockDriverConfig = LastLockDriverConfig())

class LastLockDriverConfig(val numExecutorThreads: Int? = null)
