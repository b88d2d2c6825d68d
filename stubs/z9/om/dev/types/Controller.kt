// Stand-in for the daemon framework's Controller entity: only what the driver and its base read.
package z9.om.dev.types

import z9.om.dev.Dev
import z9.om.dev.DevType
import javax.persistence.Entity

@Entity
class Controller : Dev(DevType.CONTROLLER) {
    var port: Int? = null

    /** The Last Lock API key. */
    var password: String? = null

    var disableEncryption: Boolean = false
}
