/*
 * Holds the controller's remote device summaries keyed by device id. loadDevices replaces them in
 * bulk, while putDevice and removeDevice change one at a time.
 */
package z9.drivers.lastlock

import org.OrgOuterClass
import java.util.concurrent.ConcurrentHashMap

/**
 * The controller's Last Lock devices by device id. Stream threads and the controller thread use it
 * at once.
 */
class LastLockApiCache(private val logPrefix: String) {
    /**
     * A concurrent map, so single gets, puts and removes need no lock.
     */
    private val devices = ConcurrentHashMap<Long, OrgOuterClass.DeviceSummary>()

    /** Replaces all devices with the given ones. */
    @Synchronized
    fun loadDevices(summaries: List<OrgOuterClass.DeviceSummary>) {
        // The map is cleared and then refilled; if the list repeats a device id, the last summary
        // for it is kept.
        devices.clear()
        summaries.forEach { devices[it.deviceId] = it }
        if (logger.isDebugEnabled) logger.debug("${logPrefix}LastLockApiCache: loaded ${devices.size} devices")
    }

    /**
     * Returns a copy, so callers can iterate while the map changes.
     */
    fun getDevices(): List<OrgOuterClass.DeviceSummary> = ArrayList(devices.values)

    fun getDevice(deviceId: Long): OrgOuterClass.DeviceSummary? = devices[deviceId]

    fun putDevice(summary: OrgOuterClass.DeviceSummary) {
        devices[summary.deviceId] = summary
    }

    fun removeDevice(deviceId: Long) {
        devices.remove(deviceId)
    }

    fun getDeviceIds(): Set<Long> = HashSet(devices.keys)
}
