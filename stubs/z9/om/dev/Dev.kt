// Stand-in for the daemon framework's device base entity and its kinds: only what the driver uses.
package z9.om.dev

import z9.om.Account
import z9.om.NamedIntUnique
import z9.om.Node
import z9.om.Site
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import java.util.Date
import javax.persistence.Entity
import javax.persistence.Inheritance
import javax.persistence.ManyToOne
import javax.persistence.OneToMany

enum class DevPlatform { LAST_LOCK }

enum class DevMod { IO_CONTROLLER_LAST_LOCK_INTEGRATION, DOOR_LAST_LOCK }

enum class DevType { CONTROLLER, DOOR }

/** Every device kind shares one table (single-table inheritance). */
@Entity
@Inheritance
abstract class Dev(var devType: DevType? = null) : NamedIntUnique() {
    var devMod: DevMod? = null
    var devPlatform: DevPlatform? = null
    var externalId: String? = null
    var address: String? = null
    var enabled: Boolean = true
    var created: Date? = null
    var lastModified: Date? = null

    @ManyToOne
    var physicalParent: Dev? = null

    @OneToMany(mappedBy = "physicalParent")
    var physicalChildren: MutableList<Dev> = ArrayList()

    @ManyToOne
    var node: Node? = null

    @ManyToOne
    var account: Account? = null

    @ManyToOne
    var site: Site? = null

    var commState: CommState? = null
    var commOfflineReason: CommOfflineReason? = null
    var commEncryptionState: CommEncryptionState? = null
}
