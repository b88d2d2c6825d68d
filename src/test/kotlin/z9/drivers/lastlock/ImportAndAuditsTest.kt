/*
 * Tests importing remote devices as Doors, following device changes while the streams run, paging
 * the audit catchup and mapping audit kinds to events.
 */
package z9.drivers.lastlock

import lastlock.api.AuditOuterClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.Account
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import java.util.Date

class ImportAndAuditsTest {

    @Test
    fun `remote devices become Doors, and follow the server while the streams run`() {
        LastLockTestRun().use { run ->
            listOf("device 1", "device 2 Main entrance", "device 3 Shared").forEach(run.server::command)
            // A door that already exists with the controller's module; the import is expected to
            // change it to DOOR_LAST_LOCK.
            run.newDoor("2").let { door -> run.inTx { door.devMod = DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION; it.update(door) } }
            // A door under another account with no parent, which is expected to keep its own
            // account.
            run.newDoor("3", run.inTx { Account().also(it::save) }, null)
            // The server has no device 9, so this door is an orphan that the import deletes.
            run.newDoor("9")
            run.start()
            run.waitFor("door 1 and the orphan's deletion") { run.doors("1").isNotEmpty() && run.doors("9").isEmpty() }

            val door = run.doors("1").single()
            // Device 1 was added without a description, so the door's name is built from its id.
            assertEquals("Last Lock 1", door.name)
            assertEquals(DevPlatform.LAST_LOCK, door.devPlatform)
            assertEquals(DevMod.DOOR_LAST_LOCK, door.devMod)
            assertEquals(run.controller.unid, door.physicalParent?.unid)
            assertEquals(run.controller.account?.unid, door.account?.unid)
            assertEquals("CARD_ONLY", door.doorConfig.defaultDoorMode)
            assertEquals(listOf(true, true, true), door.doorConfig.let { listOf(it.ignoreParentEmergencyStaticStateLocked, it.ignoreParentEmergencyStaticStateUnlocked, it.devActionsDisabled) })
            assertEquals(DevMod.DOOR_LAST_LOCK, run.doors("2").single().devMod)
            assertTrue(run.doors("3").single().account?.unid != run.controller.account?.unid)

            // A device added while the streams run reaches both the summary stream and the update
            // stream.
            run.server.command("device 4 Side gate")
            run.server.command("remove 1")
            run.waitFor("door 4 and door 1's deletion") { run.doors("4").isNotEmpty() && run.doors("1").isEmpty() }
            // The pause gives a second import the chance to happen; exactly one door 4 must
            // remain.
            Thread.sleep(1000)
            assertEquals(1, run.doors("4").size)
        }
    }

    @Test
    fun `audits catch up from the newest stored event in pages, then stream, each saved once`() {
        // The stored audit times sit about 1000 s in the past, so the streamed audit, stamped with
        // the current time, comes after all of them.
        val t = (System.currentTimeMillis() / 1000).toInt() - 1000
        LastLockTestRun().use { run ->
            run.server.command("device 1")
            // Audit ids follow the order of adding: 1 at t - 100, 2 at t - 30, then 3 to 152,
            // denied, at t to t + 74, two per second.
            run.server.command("audit 1 granted ${t - 100}")
            run.server.command("audit 1 granted ${t - 30}")
            repeat(150) { run.server.command("audit 1 denied ${t + it / 2}") }
            // This stored event with externalId 2 at t - 30 is the newest, so catchup starts at t
            // - 30: audit 1 is skipped, and audit 2 must not be saved again.
            run.inTx { session ->
                Evt().also {
                    it.externalId = "2"
                    it.hwTime = Date((t - 30) * 1000L)
                    it.evtControllerRef = run.controller
                    session.save(it)
                }
            }
            fun savedIds() = run.inTx { it.createQuery("select externalId from Evt where externalId is not null").list() }.map { it.toString().toInt() }

            run.start()
            // The expected 151 rows are the stored 2 plus audits 3 to 152. That is more than the
            // test server's page of 100 audits, so catchup needs more than one page.
            run.waitFor("the catchup") { savedIds().size == 151 }
            run.server.command("audit 1 granted")
            run.waitFor("the streamed audit") { 153 in savedIds() }
            // Each id from 2 to 153 must appear exactly once, with nothing duplicated between
            // catchup, stream and the stored event.
            assertEquals((2..153).toList(), savedIds().sorted())
        }
    }

    @Test
    fun `an audit maps to one event when access was granted or denied, and to none otherwise`() {
        // The server is never started; only the database and the mapping are used.
        val run = LastLockTestRun(serverUp = false)
        val door = run.newDoor("1")
        val domain2api = Domain2LastLock("")
        val audit = AuditOuterClass.ReceivedAudit.newBuilder().setAuditId("7").setDeviceId(1).setWhenServer(1_700_000_000)
        // All kinds in declaration order except UNRECOGNIZED: the first maps to no event, and the
        // next two map to granted and denied.
        val codes = AuditOuterClass.AuditKind.values().filter { it != AuditOuterClass.AuditKind.UNRECOGNIZED }.map { kind ->
            run.inTx { domain2api.toEvtBuilders(audit.setKind(kind).build(), door, it) }.map { it.evt.evtCode }
        }
        assertEquals(listOf(emptyList(), listOf(EvtCode.DOOR_ACCESS_GRANTED), listOf(EvtCode.DOOR_ACCESS_DENIED)), codes)
        val evt = run.inTx { domain2api.toEvtBuilders(audit.setKind(AuditOuterClass.AuditKind.AUDIT_KIND_ACCESS_GRANTED).build(), door, it) }.single().evt
        // 1_700_000_000 s becomes 1_700_000_000_000 ms, and the event's controller is the door's
        // parent.
        assertEquals(listOf("7", 1_700_000_000_000L, door.unid, run.controller.unid), listOf(evt.externalId, evt.hwTime?.time, evt.door?.unid, evt.evtControllerRef?.unid))
    }
}
