// Stand-in for the daemon framework's Door entity: only what the driver sets and reads.
package z9.om.dev.types

import z9.om.dev.Dev
import z9.om.dev.DevType
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity

@Entity
class Door : Dev(DevType.DOOR) {
    @Embedded
    var doorConfig: DoorConfig = DoorConfig()
}

@Embeddable
class DoorConfig {
    var defaultDoorMode: String? = null
    var ignoreParentEmergencyStaticStateLocked: Boolean? = null
    var ignoreParentEmergencyStaticStateUnlocked: Boolean? = null
    var devActionsDisabled: Boolean? = null
}
