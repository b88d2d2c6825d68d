/*
 * Covers the door side end to end: a door follows whether its device exists, refused resyncs
 * throw, and the driver's threads end on close.
 */
package z9.drivers.lastlock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.db.SessionHolder
import z9.om.dev.state.CommState
import z9.om.dev.types.Door

class DoorDriverTest {

    @Test
    fun `doors follow their device, refused doors are not resynced, and the driver's threads end on stop`() {
        // The run is not opened with use, so close can be called explicitly before the threads are
        // checked.
        val run = LastLockTestRun()
        run.server.command("device 1")
        run.start()
        run.waitFor("door 1 online once the controller connects") { run.doors("1").singleOrNull()?.commState == CommState.ONLINE }
        val threadNames = run.driver.getThreads()!!.map { it.name }
        assertEquals(listOf(true, true), listOf("LastLock Driver controller ${run.controller.unid}", "LastLock door driver").map { it in threadNames })

        fun resync(door: Door) = run.inTx { run.driver.doorResync_singleDev(SessionHolder(it), it.get(Door::class.java, door.unid)) }
        val door = run.doors("1").single()
        // The door is forced OFFLINE so that the resync has to set it back to ONLINE.
        run.inTx { door.commState = CommState.OFFLINE; it.update(door) }
        resync(door)
        assertEquals(CommState.ONLINE, run.doors("1").single().commState)
        // The server has no device 5, so this door stays OFFLINE.
        resync(run.newDoor("5"))
        assertEquals(CommState.OFFLINE, run.doors("5").single().commState)

        // A door with a null platform is expected to be refused with IllegalArgumentException.
        val otherPlatform = run.newDoor("6").also { door -> run.inTx { door.devPlatform = null; it.update(door) } }
        assertThrows(IllegalArgumentException::class.java) { resync(otherPlatform) }
        assertEquals("No externalId", assertThrows(Exception::class.java) { resync(run.newDoor(" ")) }.message)

        run.close()
        // close stops the driver and joins it for up to 5 s, and every thread must have ended by
        // then.
        assertFalse(run.driver.getThreads()!!.any { it.isAlive })
    }
}
