/*
 * Runs door resyncs for the LAST_LOCK platform on one background thread, fed by a queue of door
 * unids. parentControllerConnected and onDbChanges only enqueue unids, from whatever thread calls
 * them. The thread takes one unid at a time, opens a session and calls into the driver, which
 * comes back to doDoorResync_singleDev to write ONLINE or OFFLINE. run must come first, or stop,
 * join, abort and healthCheck have no thread to act on.
 */
package z9.drivers.lastlock

import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.CommStateDelta
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommState
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.xml.DoorRef
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The door side of the Last Lock driver: keeps each Last Lock Door's comm state in line with its
 * remote device. Door resyncs are queued and run one at a time on its own thread.
 */
class LastLockDoorDriver(private val driver: LastLockDriver) {

    /**
     * The queue holds unids, not doors, so each resync reloads the door in a fresh session; a unid
     * queued twice is resynced twice.
     */
    private val resyncQueue = LinkedBlockingQueue<Int>()

    /**
     * stop writes this on the caller's thread and the loop reads it, hence volatile.
     */
    @Volatile
    private var stopping = false

    private var thread: Thread? = null

    fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        thread = Thread(threadGroup, ::resyncQueuedDoors, "LastLock door driver").also { it.start() }
    }

    /**
     * Resyncs each queued door in its own session through LastLockDriver.doorResync_singleDev, so
     * its refusals (a door of another driver, a blank externalId) hold.
     */
    private fun resyncQueuedDoors() {
        try {
            while (!stopping) {
                // The one-second poll lets stop end the loop within about a second when nothing is
                // queued.
                val doorUnid = resyncQueue.poll(1, TimeUnit.SECONDS) ?: continue
                val session = driver.dbFacade.openSession()
                try {
                    // A door deleted since it was queued is skipped; continue inside try still
                    // runs finally, so the session is closed.
                    val door = session.get(Door::class.java, doorUnid) ?: continue
                    driver.doorResync_singleDev(SessionHolder(session), door)
                } catch (e: Exception) {
                    // Any failure is logged and the loop moves on to the next unid.
                    logger.warn("${LOG_PREFIX}resync of Door#$doorUnid refused or failed: $e")
                } finally {
                    driver.dbFacade.closeSession(session)
                }
            }
        } catch (e: InterruptedException) {
            // abort interrupts the thread, a blocking poll then throws, and the loop ends.
            logger.info("${LOG_PREFIX}door driver thread interrupted")
        }
    }

    /**
     * The door is ONLINE when its controller (its physical parent) is connected and that
     * controller's cache holds the device whose id is the door's externalId, OFFLINE otherwise.
     */
    fun doDoorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        // A door with no parent, or whose parent has no controller state known to the driver, gets
        // a null state and so goes OFFLINE.
        val controllerState = door.physicalParent?.unid?.let { driver.findControllerStateByUnid(it) }
        // A non-numeric externalId gives null, which makes the door OFFLINE: "5" gives 5, while "
        // " gives null.
        val deviceId = door.externalId?.toLongOrNull()
        val online = controllerState != null && controllerState.connected && deviceId != null && controllerState.cache?.getDevice(deviceId) != null
        // Log lines use the controller's prefix when there is a controller state.
        val logPrefix = controllerState?.logPrefix ?: LOG_PREFIX
        if (logger.isDebugEnabled) logger.debug("${logPrefix}doDoorResync_singleDev: ${DoorRef(door)} online=$online")
        val delta = if (online) CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.DOOR_ONLINE)) else CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.DOOR_OFFLINE))
        driver.dbFacade.changeDevAspectState(logPrefix, door.unid!!, arrayOf(delta))
    }

    /** Queues a resync of every Door of this driver's platform. */
    fun parentControllerConnected() {
        val session = driver.dbFacade.openSession()
        try {
            // Every door of the platform is queued, whatever its parent controller; the Integer
            // object type matches the boxed unids that the query returns.
            resyncQueue.addAll(session.createQuery("select d.unid from Door d where d.devPlatform = :platform", Int::class.javaObjectType)
                .setParameter("platform", DevPlatform.LAST_LOCK).list())
        } finally {
            driver.dbFacade.closeSession(session)
        }
    }

    /** Queues a resync of each changed Door of this driver's platform. */
    fun onDbChanges(changes: List<DbChange>) {
        val session = driver.dbFacade.openSession()
        try {
            // A change is kept only when its type is exactly Door and the door still exists with
            // this platform; a deleted door loads as null and is dropped.
            changes.filter { it.type == Door::class.java && session.get(Door::class.java, it.unid)?.devPlatform == DevPlatform.LAST_LOCK }
                .forEach { resyncQueue.add(it.unid) }
        } finally {
            driver.dbFacade.closeSession(session)
        }
    }

    /** The thread ends within a second. */
    fun stop() {
        // This only raises the flag; the thread sees it at its next poll, and join waits for that.
        stopping = true
    }

    fun join(millis: Int) {
        thread?.join(millis.toLong())
    }

    fun abort() {
        thread?.interrupt()
    }

    /**
     * Null before run; otherwise a list holding the one door thread.
     */
    fun getThreads(): MutableList<Thread>? = thread?.let { mutableListOf(it) }

    fun healthCheck() {
        // Stays quiet before run, when there is no thread, and after stop; it only logs and does
        // not restart the thread.
        if (!stopping && thread?.isAlive == false) logger.error("${LOG_PREFIX}door driver thread has died")
    }

    companion object {
        private const val LOG_PREFIX = "LastLock Door Driver: "
    }
}
