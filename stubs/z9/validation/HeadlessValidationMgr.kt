// Stand-in for the daemon framework's validation manager: only what the driver calls.
package z9.validation

object HeadlessValidationMgr {
    /** True when validation runs with no user to show its messages to, as in a driver. */
    @Volatile
    private var headless = false

    fun setHeadless(headless: Boolean) {
        this.headless = headless
    }
}
