// Stand-in for the daemon framework's device comm states: only the values the driver uses.
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }

enum class CommOfflineReason { AUTHENTICATION, NETWORK }

enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }
