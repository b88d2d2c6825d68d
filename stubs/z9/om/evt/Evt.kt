// Stand-in for the daemon framework's event entity: only what the driver and its base use.
package z9.om.evt

import org.hibernate.annotations.NotFound
import org.hibernate.annotations.NotFoundAction
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import java.util.Date
import javax.persistence.ConstraintMode
import javax.persistence.Entity
import javax.persistence.ForeignKey
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne

enum class EvtCode { CONTROLLER_ONLINE, CONTROLLER_OFFLINE, DOOR_ONLINE, DOOR_OFFLINE, DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED }

@Entity
class Evt {
    @Id
    @GeneratedValue
    var unid: Int? = null

    var evtCode: EvtCode? = null

    var externalId: String? = null

    /** When the event happened on the hardware side. */
    var hwTime: Date? = null

    /** Events outlive their door: a deleted door leaves its events in place. */
    @ManyToOne
    @JoinColumn(foreignKey = ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    var door: Door? = null

    @ManyToOne
    var evtControllerRef: Controller? = null
}
