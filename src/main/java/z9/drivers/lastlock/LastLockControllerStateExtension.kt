/*
 * Holds the live stream state for one lastlock controller: handles for the audit and two device
 * streams, the last audit server time and device created/updated timestamps, and one reconnect
 * backoff per stream kind, each starting at 5 s and capped at 300 s.
 */
package z9.drivers.lastlock

class LastLockControllerStateExtension {

    var auditStreamHandle: AuditStreamHandle? = null

    var lastAuditServerTime: Int? = null

    var lastAuditStreamActivity: Long = 0L

    var deviceSummariesStreamHandle: DeviceStreamHandle? = null

    var deviceUpdatesStreamHandle: DeviceStreamHandle? = null

    var lastDeviceCreatedAt: Long? = null

    var lastDeviceUpdatedAt: Long? = null

    fun resetStreamReconnects() {
        // Fresh instances drop any pending reservation and error count, which onMessage alone does
        // not clear.
        deviceStreamReconnect = newStreamReconnectBackoff()
        auditStreamReconnect = newStreamReconnectBackoff()
    }

    var deviceStreamReconnect: StreamReconnectBackoff = newStreamReconnectBackoff()

    var auditStreamReconnect: StreamReconnectBackoff = newStreamReconnectBackoff()

    private fun newStreamReconnectBackoff(): StreamReconnectBackoff =
        StreamReconnectBackoff(
            baseDelayMs = 5000L,
            maxDelayMs = 300000L
        )
}
