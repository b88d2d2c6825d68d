/*
 * Checks how the driver connects and reconnects: the state a connection attempt leaves on the
 * controller, the reconnect backoff arithmetic, and stream recovery after a server restart.
 */
package z9.drivers.lastlock

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.evt.EvtCode

class ConnectAndStreamsTest {

    /**
     * Each row gives the controller's key, whether the server is up, and the expected state and
     * reason. The server always accepts only test-key, ' ' is a quoted blank key, and the empty
     * last column gives a null reason.
     */
    @ParameterizedTest
    @CsvSource("test-key,true,ONLINE,", "' ',true,OFFLINE,AUTHENTICATION", "wrong-key,true,OFFLINE,AUTHENTICATION", "test-key,false,OFFLINE,NETWORK")
    fun `connecting reports the controller online, or offline with the reason`(apiKey: String, serverUp: Boolean, state: CommState, reason: CommOfflineReason?) {
        LastLockTestRun(apiKey, serverUp).use { run ->
            run.start()
            run.waitFor("controller $state") { run.controllerNow().commState == state }
            assertEquals(reason, run.controllerNow().commOfflineReason)
        }
    }

    @Test
    fun `reconnect delays double up to the cap, start over after a long-lived stream, and wait for release`() {
        val backoff = StreamReconnectBackoff(baseDelayMs = 5000L, maxDelayMs = 20000L)
        // Four reservations, each released, are expected to give 5000, 10000 and then 20000 twice,
        // since doubling stops at the 20000 cap.
        val delays = (1..4).map { backoff.reserve(isError = true, streamLifetimeMs = 0L, nowMs = 0L).also { backoff.release() } }
        assertEquals(listOf(5000L, 10000L, 20000L, 20000L), delays)
        // The last delay of 20000 began at time 0, so 19999 ms is still inside it.
        assertEquals(true, backoff.inBackoff(nowMs = 19999L))
        // A stream that lived 20000 ms starts the delays over at 5000. This reservation is not
        // released, so the next reserve returns null.
        assertEquals(5000L, backoff.reserve(isError = true, streamLifetimeMs = 20000L, nowMs = 0L))
        assertNull(backoff.reserve(isError = true, streamLifetimeMs = 0L, nowMs = 0L))
        backoff.release()
        // onMessage also restarts the sequence: after release, the next delay is 5000 rather than
        // the 10000 that would follow the 5000 above.
        backoff.onMessage()
        assertEquals(5000L, backoff.reserve(isError = true, streamLifetimeMs = 0L, nowMs = 0L))
    }

    @Test
    fun `the streams reconnect after the server stops and starts again on the same port`() {
        LastLockTestRun().use { run ->
            run.server.command("device 1 Front door")
            run.start()
            run.waitFor("door 1") { run.doors("1").isNotEmpty() }
            // The same port is reused, and grpcServer is replaced so that close shuts down the new
            // server.
            run.grpcServer!!.shutdownNow().awaitTermination()
            run.grpcServer = run.server.start(run.port)
            run.server.command("device 2 Back door")
            run.waitFor("door 2") { run.doors("2").isNotEmpty() }
            // The server gives its first stored audit id 1, hence externalId '1' below.
            run.server.command("audit 2 granted")
            run.waitFor("its audit") {
                run.inTx { it.createQuery("select evtCode from Evt where externalId = '1'").list() } == listOf(EvtCode.DOOR_ACCESS_GRANTED)
            }
        }
    }
}
