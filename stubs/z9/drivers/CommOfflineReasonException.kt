// Stand-in for the daemon framework's connect failure: carries why a controller is offline.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

class CommOfflineReasonException : Exception {
    val commOfflineReason: CommOfflineReason

    constructor(commOfflineReason: CommOfflineReason, message: String) : super(message) {
        this.commOfflineReason = commOfflineReason
    }

    constructor(commOfflineReason: CommOfflineReason, cause: Throwable) : super(cause) {
        this.commOfflineReason = commOfflineReason
    }
}
