// Stand-in for the daemon framework's object model roots: only what the driver uses.
package z9.om

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.MappedSuperclass

interface IntUnique {
    val unid: Int?
}

@MappedSuperclass
abstract class NamedIntUnique : IntUnique {
    @Id
    @GeneratedValue
    override var unid: Int? = null

    var name: String? = null
}

@Entity
class Account : NamedIntUnique()

@Entity
class Node : NamedIntUnique()

@Entity
class Site : NamedIntUnique()
