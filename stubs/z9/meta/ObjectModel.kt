// Stand-in for the daemon framework's object model helpers: only what the driver calls.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** Casts o to type, unwrapping a Hibernate proxy first; null when o is null. */
    fun <T> proxySafeCast(o: Any?, type: Class<T>): T? = o?.let { type.cast(Hibernate.unproxy(it)) }
}
