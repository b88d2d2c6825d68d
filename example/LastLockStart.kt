// The start: plays the daemon's part for the Last Lock driver and no more. It keeps the one Last
// Lock Controller row in a database file, loads the driver by its class name as the daemon does,
// runs it, and passes on what is typed: resync <door unid>, changed <door unid>, remove, quit.
package example

import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.apisync.ApiSyncDriverBase
import z9.om.Account
import z9.om.Node
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.system.exitProcess

/** Arguments: host:port, API key, and "plaintext" for a channel without TLS. */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: LastLockStart <host:port> <api key> [plaintext]")
        exitProcess(2)
    }
    // An H2 file database under the working directory, so the controller row written below
    // survives between runs and is found again by saveController.
    val dbFacade = DbFacade("jdbc:h2:./lastlock-db")
    // The returned unid is kept for the remove command, which reports a change to this same row.
    val controllerUnid = saveController(dbFacade) {
        it.address = args[0]
        it.password = args[1]
        // Only the exact word plaintext as the third argument turns TLS off; a missing or
        // different third argument keeps TLS on.
        it.disableEncryption = args.getOrNull(2) == "plaintext"
        it.enabled = true
    }
    // Reflection needs a public no-argument constructor, and the cast throws ClassCastException if
    // the class does not extend ApiSyncDriverBase.
    val driver = Class.forName("z9.drivers.lastlock.LastLockDriver").getDeclaredConstructor().newInstance() as ApiSyncDriverBase<*, *, *, *, *, *>
    driver.run(Z9DaemonGlobals(DaemonConfig(), dbFacade), ThreadGroup("drivers"))
    // A daemon timer thread, so it never keeps the JVM alive; the first health check runs after 60
    // s, then every 60 s.
    val healthCheck = Timer(true)
    healthCheck.schedule(timerTask { driver.healthCheck() }, 60_000L, 60_000L)

    // readLine returns null at end of input, which ends the sequence, so end of input shuts down
    // just like quit.
    for (line in generateSequence(::readLine)) {
        // A blank line splits to one empty word and falls to the usage branch.
        val words = line.trim().split(Regex("\\s+"))
        // A missing unid (IndexOutOfBoundsException) or a non-number (NumberFormatException) lands
        // in the catch below, so one bad line never ends the loop.
        try {
            when (words[0]) {
                "resync" -> {
                    val session = dbFacade.openSession()
                    try {
                        driver.doorResync_singleDev(SessionHolder(session), session.get(Door::class.java, words[1].toInt()) ?: throw Exception("no such Door"))
                        println("Door ${words[1]} resynced")
                    } finally {
                        dbFacade.closeSession(session)
                    }
                }
                "changed" -> driver.onDbChanges(listOf(DbChange(Door::class.java, words[1].toInt())))
                "remove" -> {
                    // The row is disabled, not deleted, and the driver learns of it through a
                    // Controller change for the unid saved at startup.
                    saveController(dbFacade) { it.enabled = false }
                    driver.onDbChanges(listOf(DbChange(Controller::class.java, controllerUnid)))
                }
                "quit" -> break
                else -> println("commands: resync <door unid> | changed <door unid> | remove | quit")
            }
        } catch (e: Exception) {
            println("$line: $e")
        }
    }
    // The timer is cancelled first so no health check runs on a stopping driver. Then the driver
    // is stopped and given up to 5 s, and abort runs only if some thread is still alive; a null
    // thread list counts as none.
    healthCheck.cancel()
    driver.stop()
    driver.join(5_000)
    if (driver.getThreads()?.any { it.isAlive } == true) driver.abort()
}

/** Creates the Last Lock Controller, with its account and node, when there is none; then changes it and saves. */
private fun saveController(dbFacade: DbFacade, change: (Controller) -> Unit): Int {
    // Each call uses one session and one transaction, and finally closes the session even when the
    // change or the commit throws.
    val session = dbFacade.openSession()
    try {
        DbFacade.beginTransactionIfNotActive(session)
        // Only the first controller of the platform is used, and this function creates one only
        // when the query finds none.
        val controller = session.createQuery("from Controller where devPlatform = :platform", Controller::class.java)
            .setParameter("platform", DevPlatform.LAST_LOCK).setMaxResults(1).uniqueResult() ?: Controller().also {
            it.name = "Last Lock"
            it.devPlatform = DevPlatform.LAST_LOCK
            it.devMod = DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION
            // Account and Node are saved before the controller so that it refers to persisted
            // rows.
            it.account = Account().also(session::save)
            it.node = Node().also(session::save)
        }
        // The change applies to a found controller as well as a new one, so the startup arguments
        // overwrite whatever an earlier run stored.
        change(controller)
        session.saveOrUpdate(controller)
        DbFacade.flushAndCommitIfTransactionActive(session)
        // After the flush the generated unid is set, so the non-null assertion holds for a new row
        // too.
        return controller.unid!!
    } finally {
        dbFacade.closeSession(session)
    }
}
