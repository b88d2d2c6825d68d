// Stand-in for the daemon framework's sync object kinds: only the values the driver uses.
package z9.om.sync

enum class SyncObjType { DEV }

enum class SyncObjSubType { DEV_DOOR }
