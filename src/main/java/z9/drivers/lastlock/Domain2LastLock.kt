/*
 * Turns one received audit into at most one door event, tied to the given door and to that door's
 * parent controller.
 */
package z9.drivers.lastlock

import lastlock.api.AuditOuterClass
import org.hibernate.Session
import z9.db.EvtBuilder
import z9.meta.ObjectModel
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import java.util.Date

/** Maps Last Lock audits to events. */
class Domain2LastLock(private val logPrefix: String) {

    /**
     * One event for an audit of granted or denied access at the door, none for any other kind.
     * The event's externalId is the auditId and its hwTime the audit's server time.
     */
    fun toEvtBuilders(audit: AuditOuterClass.ReceivedAudit, door: Door, session: Session): List<EvtBuilder> {
        // Any other kind, UNRECOGNIZED included, is logged at debug level and yields an empty list
        // rather than an error.
        val evtCode = when (audit.kind) {
            AuditOuterClass.AuditKind.AUDIT_KIND_ACCESS_GRANTED -> EvtCode.DOOR_ACCESS_GRANTED
            AuditOuterClass.AuditKind.AUDIT_KIND_ACCESS_DENIED -> EvtCode.DOOR_ACCESS_DENIED
            else -> {
                if (logger.isDebugEnabled) logger.debug("${logPrefix}toEvtBuilders: audit ${audit.auditId} of kind ${audit.kind} maps to no event")
                return emptyList()
            }
        }
        val evtBuilder = EvtBuilder(evtCode)
        evtBuilder.evt.externalId = audit.auditId
        // whenServer is in epoch seconds, and multiplying by the Long 1000L keeps the product from
        // overflowing Int: 1_700_000_000 becomes 1_700_000_000_000 ms.
        evtBuilder.evt.hwTime = Date(audit.whenServer * 1000L)
        evtBuilder.evt.door = door
        // The controller reference is taken from the door's physical parent, not from an argument.
        evtBuilder.evt.evtControllerRef = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
        return listOf(evtBuilder)
    }
}
