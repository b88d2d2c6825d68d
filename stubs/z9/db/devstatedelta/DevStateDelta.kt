// Stand-in for the daemon framework's device state changes: only the deltas the driver applies.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.Dev
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState

interface DevStateDelta {
    /** Sets the state on dev; returns the event to save when that changed it, else null. */
    fun applyTo(dev: Dev): EvtBuilder?
}

class CommStateDelta(private val commState: CommState, private val evtBuilder: EvtBuilder) : DevStateDelta {
    override fun applyTo(dev: Dev): EvtBuilder? {
        if (dev.commState == commState) return null
        dev.commState = commState
        return evtBuilder
    }
}

class CommOfflineReasonDelta(private val commOfflineReason: CommOfflineReason?) : DevStateDelta {
    override fun applyTo(dev: Dev): EvtBuilder? {
        dev.commOfflineReason = commOfflineReason
        return null
    }
}

class CommEncryptionStateDelta(private val commEncryptionState: CommEncryptionState) : DevStateDelta {
    override fun applyTo(dev: Dev): EvtBuilder? {
        dev.commEncryptionState = commEncryptionState
        return null
    }
}
