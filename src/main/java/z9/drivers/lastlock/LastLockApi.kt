/*
 * Wraps a gRPC channel to the remote audit and org services, with blocking calls for one-off lists
 * and asynchronous server streams for audits and device changes. connect must run before any call,
 * because every stub is built on the channel it sets; disconnect shuts that channel down and
 * clears it. Blocking calls go through invoke, which turns a failed status into
 * LastLockApiInvocationException. Each stream goes through stream, which returns a StreamHandle
 * and delivers the stream's callbacks under this object's monitor.
 */
package z9.drivers.lastlock

import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Metadata
import io.grpc.StatusRuntimeException
import io.grpc.stub.ClientCallStreamObserver
import io.grpc.stub.ClientResponseObserver
import io.grpc.stub.MetadataUtils
import io.grpc.stub.StreamObserver
import lastlock.api.AuditGrpc
import lastlock.api.AuditOuterClass
import org.OrgGrpc
import org.OrgOuterClass
import java.util.concurrent.atomic.AtomicBoolean

/** What every failed Last Lock API call throws. The cause is the gRPC StatusRuntimeException. */
class LastLockApiInvocationException(message: String, cause: StatusRuntimeException) : Exception(message, cause)

/**
 * One server stream of the Last Lock API. After [cancel] none of its callbacks runs any more, so a
 * cancelled stream reports neither an error nor its completion.
 */
class StreamHandle internal constructor() {
    /**
     * The gRPC thread sets this in beforeStart, and cancel reads it on another thread; it stays
     * null until the call has started.
     */
    @Volatile
    internal var call: ClientCallStreamObserver<*>? = null
    /**
     * cancelled silences every later callback; completed only records that the stream is over,
     * whoever ended it.
     */
    private val cancelled = AtomicBoolean(false)
    private val completed = AtomicBoolean(false)

    fun cancel() {
        // Both flags are set before the call is cancelled, so a callback arriving during or after
        // the cancel already sees cancelled and reports nothing.
        cancelled.set(true)
        completed.set(true)
        call?.cancel("cancelled by the driver", null)
    }

    /** True once the stream ended, by the server, an error or [cancel]. */
    fun isCompleted() = completed.get()

    internal fun isCancelled() = cancelled.get()

    /** Marks the stream ended. Returns true when the end is to be reported, i.e. it was not cancelled. */
    internal fun end(): Boolean {
        // completed is set even for a cancelled stream, so isCompleted is true either way; only
        // the return value differs.
        completed.set(true)
        return !cancelled.get()
    }
}

/**
 * Both aliases name the same class and only label which kind of stream a handle belongs to.
 */
typealias AuditStreamHandle = StreamHandle

typealias DeviceStreamHandle = StreamHandle

/**
 * gRPC client of one Last Lock API endpoint. Every call carries the API key in the x-api-key
 * header. The callbacks of all its streams run one at a time: a new device arrives on both device
 * streams, and each checks the cache before it imports.
 */
class LastLockApi(
    private val host: String,
    private val port: Int,
    private val usePlaintext: Boolean,
    private val apiKey: String,
    private val logPrefix: String
) {
    private var channel: ManagedChannel? = null

    /** Opens the channel, plaintext or TLS. It connects on the first call. */
    fun connect() {
        // Nothing connects here, because the channel is built lazily; the header interceptor
        // attaches the API key to every call made on the channel.
        val builder = ManagedChannelBuilder.forAddress(host, port)
        if (usePlaintext) builder.usePlaintext() else builder.useTransportSecurity()
        val headers = Metadata()
        headers.put(API_KEY_HEADER, apiKey)
        channel = builder.intercept(MetadataUtils.newAttachHeadersInterceptor(headers)).build()
        if (logger.isDebugEnabled) logger.debug("${logPrefix}LastLockApi: channel to $host:$port opened")
    }

    fun disconnect() {
        // shutdownNow also fails calls in flight, so open streams end through onError unless their
        // handle was cancelled.
        channel?.shutdownNow()
        channel = null
    }

    fun listDeviceSummaries(): List<OrgOuterClass.DeviceSummary> = invoke("listDeviceSummaries") {
        // The default request sets no filter fields.
        OrgGrpc.newBlockingStub(channel).listDeviceSummaries(OrgOuterClass.ListDeviceSummariesRequest.getDefaultInstance()).deviceSummariesList
    }

    /** The oldest page of audits. */
    fun listAudits(): List<AuditOuterClass.ReceivedAudit> = listAudits(AuditOuterClass.ListAuditsRequest.getDefaultInstance())

    /** The oldest page of audits whose server time is at or after serverTimeAfter. */
    fun listAudits(serverTimeAfter: Int): List<AuditOuterClass.ReceivedAudit> =
        listAudits(AuditOuterClass.ListAuditsRequest.newBuilder().setServerTimeAfter(serverTimeAfter).build())

    private fun listAudits(request: AuditOuterClass.ListAuditsRequest) = invoke("listAudits") {
        AuditGrpc.newBlockingStub(channel).listAudits(request).auditsList
    }

    /** The stored audits at or after serverTimeAfter, then each new one; deviceId narrows them to one device. */
    fun streamAudits(
        serverTimeAfter: Int?,
        deviceId: Long?,
        onMsg: (AuditOuterClass.ReceivedAudit) -> Unit,
        onCompleted: () -> Unit,
        onError: (Throwable) -> Unit
    ): AuditStreamHandle {
        // Optional fields are set only when given, so the server can tell an absent filter from a
        // zero value.
        val request = AuditOuterClass.StreamAuditsRequest.newBuilder()
        serverTimeAfter?.let { request.serverTimeAfter = it }
        deviceId?.let { request.deviceId = it }
        return stream(onMsg, onCompleted, onError) { AuditGrpc.newStub(channel).streamAudits(request.build(), it) }
    }

    /** The matching devices as one batch, then each newly created device. */
    fun streamDeviceSummaries(
        createdAtOrAfter: Long?,
        updatedAtOrAfter: Long?,
        onMsg: (OrgOuterClass.DeviceSummaries) -> Unit,
        onCompleted: () -> Unit,
        onError: (Throwable) -> Unit
    ): DeviceStreamHandle {
        val request = OrgOuterClass.StreamDeviceSummariesRequest.newBuilder()
        createdAtOrAfter?.let { request.createdAtOrAfter = it }
        updatedAtOrAfter?.let { request.updatedAtOrAfter = it }
        return stream(onMsg, onCompleted, onError) { OrgGrpc.newStub(channel).streamDeviceSummaries(request.build(), it) }
    }

    /** Each insert, replace or delete of a device after updatedAtOrAfter. */
    fun streamDeviceUpdates(
        updatedAtOrAfter: Long?,
        onMsg: (OrgOuterClass.DeviceUpdate) -> Unit,
        onCompleted: () -> Unit,
        onError: (Throwable) -> Unit
    ): DeviceStreamHandle {
        val request = OrgOuterClass.StreamDeviceUpdatesRequest.newBuilder()
        updatedAtOrAfter?.let { request.updatedAtOrAfter = it }
        return stream(onMsg, onCompleted, onError) { OrgGrpc.newStub(channel).streamDeviceUpdates(request.build(), it) }
    }

    /**
     * Only StatusRuntimeException is wrapped, with the method name put in front of its message and
     * the original kept as cause; other exceptions pass through unchanged.
     */
    private fun <T> invoke(method: String, call: () -> T): T =
        try {
            call()
        } catch (e: StatusRuntimeException) {
            throw LastLockApiInvocationException("$method failed: ${e.message}", e)
        }

    /**
     * All streams of one LastLockApi synchronize on the same outer instance, not on their own
     * observer. Their callbacks therefore never overlap, and a slow onMsg holds back every other
     * stream.
     */
    private fun <T> stream(onMsg: (T) -> Unit, onCompleted: () -> Unit, onError: (Throwable) -> Unit, start: (StreamObserver<T>) -> Unit): StreamHandle {
        val handle = StreamHandle()
        start(object : ClientResponseObserver<Any, T> {
            // ClientResponseObserver receives the call before it starts, which is what lets cancel
            // reach it.
            override fun beforeStart(requestStream: ClientCallStreamObserver<Any>) {
                handle.call = requestStream
            }

            override fun onNext(value: T) = synchronized(this@LastLockApi) {
                // Messages that arrive after cancel are dropped; a message that arrives before it
                // still reaches onMsg.
                if (!handle.isCancelled()) onMsg(value)
            }

            override fun onError(t: Throwable) = synchronized(this@LastLockApi) {
                // end marks the stream completed, and the error is reported only when the stream
                // was not cancelled.
                if (handle.end()) onError(t)
            }

            override fun onCompleted() = synchronized(this@LastLockApi) {
                if (handle.end()) onCompleted()
            }
        })
        return handle
    }

    companion object {
        /**
         * gRPC metadata keys are lowercase ASCII, and the server checks this same header name.
         */
        val API_KEY_HEADER: Metadata.Key<String> = Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER)
    }
}
