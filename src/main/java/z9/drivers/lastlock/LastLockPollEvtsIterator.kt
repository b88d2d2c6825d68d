/*
 * Two volatile fields that the driver's event polling reads and writes between catchup pages;
 * hasMore only reports the active flag.
 */
package z9.drivers.lastlock

import z9.drivers.apisync.ApiSyncPollEvtsIterator

/**
 * Where the audit catchup stands. It starts inactive with no catchup point; pollEvts seeds and
 * advances it.
 */
class LastLockPollEvtsIterator : ApiSyncPollEvtsIterator {
    @Volatile
    var catchupActive = false

    /** Server time (epoch seconds) the next catchup page starts at; null fetches the first page. */
    @Volatile
    var catchupServerTimeAfter: Int? = null

    /** More catchup pages are to be fetched at once. */
    override fun hasMore() = catchupActive
}
