// Stand-in for the daemon framework's common door modes: only the mode the driver sets.
package z9.db.commondata

object CommonDoorModes {
    fun CARD_ONLY() = "CARD_ONLY"
}
