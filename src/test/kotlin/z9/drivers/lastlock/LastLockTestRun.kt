/*
 * Each instance builds one setup: a test gRPC server, a fresh in-memory database with one
 * LAST_LOCK controller pointing at that server, and a driver that is not yet started. Tests call
 * start, poll the database through waitFor and inTx, and close the run to stop the driver and the
 * server.
 */
package z9.drivers.lastlock

import io.grpc.Server
import lastlock.server.LastLockServer
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.fail
import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.om.Account
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import java.net.ServerSocket
import java.util.UUID

const val API_KEY = "test-key"

/** One Last Lock Controller on an in-memory database, its driver, and the server stand-in on a free loopback port. */
class LastLockTestRun(apiKey: String = API_KEY, serverUp: Boolean = true) : AutoCloseable {
    /**
     * The server always expects API_KEY. The apiKey argument only sets the controller's password,
     * so any other value tests a refused key.
     */
    val server = LastLockServer(API_KEY)
    var grpcServer: Server? = if (serverUp) server.start(0) else null
    /**
     * With no server, a free port is found by opening and closing a ServerSocket, so nothing
     * listens there and connecting fails.
     */
    val port = grpcServer?.port ?: ServerSocket(0).use { it.localPort }
    /**
     * A random name gives each run its own database, and DB_CLOSE_DELAY=-1 keeps it alive between
     * sessions.
     */
    val db = DbFacade("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    val driver = LastLockDriver()
    val controller: Controller = inTx { session ->
        Controller().also {
            it.name = "test controller"
            it.devPlatform = DevPlatform.LAST_LOCK
            it.address = "localhost:$port"
            it.password = apiKey
            // The test server serves plaintext, so TLS is turned off.
            it.disableEncryption = true
            it.account = Account().also(session::save)
            session.save(it)
        }
    }

    /** As the daemon starts a driver. */
    fun start() = driver.run(Z9DaemonGlobals(DaemonConfig(), db), ThreadGroup("drivers"))

    /**
     * inTx commits only when work returns normally; on an exception the session is closed without
     * a commit.
     */
    fun <T> inTx(work: (Session) -> T): T {
        val session = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            return work(session).also { DbFacade.flushAndCommitIfTransactionActive(session) }
        } finally {
            db.closeSession(session)
        }
    }

    fun controllerNow(): Controller = inTx { it.get(Controller::class.java, controller.unid) }

    fun doors(externalId: String): List<Door> =
        inTx { it.createQuery("from Door where externalId = :id", Door::class.java).setParameter("id", externalId).list() }

    fun newDoor(externalId: String?, account: Account? = controller.account, parent: Controller? = controller): Door = inTx { session ->
        Door().also {
            it.externalId = externalId
            it.devPlatform = DevPlatform.LAST_LOCK
            it.account = account
            it.physicalParent = parent
            session.save(it)
        }
    }

    /**
     * Checks every 100 ms and fails after 20 s.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    override fun close() {
        // Stops the driver and joins it for up to 5 s before shutting the server down; abort is
        // never called here.
        driver.stop()
        driver.join(5_000)
        grpcServer?.shutdownNow()
    }
}
