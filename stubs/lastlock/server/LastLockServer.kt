// Stand-in for the Last Lock server: serves the Audit and Org services of stubs/proto in plaintext
// on a loopback port, for one API key, from devices and audits held in memory. Input lines add,
// rename and remove devices and add audits; each change reaches the open streams as it happens.
package lastlock.server

import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.ServerCallStreamObserver
import io.grpc.stub.StreamObserver
import lastlock.api.AuditGrpc
import lastlock.api.AuditOuterClass.AuditKind
import lastlock.api.AuditOuterClass.ListAuditsRequest
import lastlock.api.AuditOuterClass.ListAuditsResponse
import lastlock.api.AuditOuterClass.ReceivedAudit
import lastlock.api.AuditOuterClass.StreamAuditsRequest
import org.OrgGrpc
import org.OrgOuterClass.DeviceSummaries
import org.OrgOuterClass.DeviceSummary
import org.OrgOuterClass.DeviceUpdate
import org.OrgOuterClass.ListDeviceSummariesRequest
import org.OrgOuterClass.StreamDeviceSummariesRequest
import org.OrgOuterClass.StreamDeviceUpdatesRequest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.system.exitProcess

private val API_KEY: Metadata.Key<String> = Metadata.Key.of("x-api-key", Metadata.ASCII_STRING_MARSHALLER)

private fun nowSeconds() = System.currentTimeMillis() / 1000

class LastLockServer(private val apiKey: String) {
    private val devices = LinkedHashMap<Long, DeviceSummary>()
    private val deviceUpdatedAt = HashMap<Long, Long>()
    private val updates = ArrayList<DeviceUpdate>()
    private val audits = ArrayList<ReceivedAudit>()
    private val auditStreams = ArrayList<Pair<StreamAuditsRequest, StreamObserver<ReceivedAudit>>>()
    private val summaryStreams = ArrayList<StreamObserver<DeviceSummaries>>()
    private val updateStreams = ArrayList<StreamObserver<DeviceUpdate>>()

    /** Serves what this holds on the loopback port; port 0 takes a free one. */
    fun start(port: Int): Server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(ServerInterceptors.intercept(AuditService(), KeyCheck()))
        .addService(ServerInterceptors.intercept(OrgService(), KeyCheck()))
        .build().start()

    /**
     * Takes one input line: "device <id> [desc]" adds or renames a device, "remove <id>" removes it,
     * "audit <device id> granted|denied [server time]" adds an audit. Returns what it did.
     */
    @Synchronized
    fun command(line: String): String {
        val words = line.trim().split(Regex("\\s+"))
        val now = nowSeconds()
        when (words[0]) {
            "device" -> {
                val id = words[1].toLong()
                val old = devices[id]
                val summary = DeviceSummary.newBuilder().setDeviceId(id).setTimeCreated(old?.timeCreated ?: now)
                if (words.size > 2) summary.desc = words.drop(2).joinToString(" ")
                devices[id] = summary.build()
                deviceUpdatedAt[id] = now
                if (old == null) summaryStreams.forEach { it.onNext(DeviceSummaries.newBuilder().addDeviceSummaries(summary).build()) }
                addUpdate(DeviceUpdate.newBuilder().setSummary(summary).setTimestamp(now).build())
                return "device $id ${if (old == null) "added" else "renamed"}"
            }
            "remove" -> {
                val id = words[1].toLong()
                devices.remove(id) ?: return "no device $id"
                deviceUpdatedAt.remove(id)
                addUpdate(DeviceUpdate.newBuilder().setDeviceId(id).setTimestamp(now).build())
                return "device $id removed"
            }
            "audit" -> {
                val kind = when (words[2]) {
                    "granted" -> AuditKind.AUDIT_KIND_ACCESS_GRANTED
                    "denied" -> AuditKind.AUDIT_KIND_ACCESS_DENIED
                    else -> return "an audit is granted or denied"
                }
                val audit = ReceivedAudit.newBuilder().setAuditId("${audits.size + 1}").setDeviceId(words[1].toLong())
                    .setWhenServer(words.getOrNull(3)?.toInt() ?: now.toInt()).setKind(kind).build()
                audits.add(audit)
                auditStreams.filter { matches(it.first, audit) }.forEach { it.second.onNext(audit) }
                return "audit ${audit.auditId} added"
            }
        }
        return "lines: device <id> [desc] | remove <id> | audit <device id> granted|denied [server time]"
    }

    private fun addUpdate(update: DeviceUpdate) {
        updates.add(update)
        updateStreams.forEach { it.onNext(update) }
    }

    private fun matches(request: StreamAuditsRequest, audit: ReceivedAudit) =
        (!request.hasServerTimeAfter() || audit.whenServer >= request.serverTimeAfter) && (!request.hasDeviceId() || audit.deviceId == request.deviceId)

    /** Keeps the stream open for the changes to come, until the client cancels it. */
    private fun <T> follow(streams: MutableList<T>, entry: T, observer: StreamObserver<*>) {
        streams.add(entry)
        (observer as ServerCallStreamObserver<*>).setOnCancelHandler { synchronized(this) { streams.remove(entry) } }
    }

    private inner class AuditService : AuditGrpc.AuditImplBase() {
        override fun listAudits(request: ListAuditsRequest, responseObserver: StreamObserver<ListAuditsResponse>) {
            val page = synchronized(this@LastLockServer) {
                audits.filter { !request.hasServerTimeAfter() || it.whenServer >= request.serverTimeAfter }.sortedBy { it.whenServer }.take(100)
            }
            responseObserver.onNext(ListAuditsResponse.newBuilder().addAllAudits(page).build())
            responseObserver.onCompleted()
        }

        override fun streamAudits(request: StreamAuditsRequest, responseObserver: StreamObserver<ReceivedAudit>) {
            synchronized(this@LastLockServer) {
                audits.filter { matches(request, it) }.sortedBy { it.whenServer }.forEach(responseObserver::onNext)
                follow(auditStreams, request to responseObserver, responseObserver)
            }
        }
    }

    private inner class OrgService : OrgGrpc.OrgImplBase() {
        override fun listDeviceSummaries(request: ListDeviceSummariesRequest, responseObserver: StreamObserver<DeviceSummaries>) {
            responseObserver.onNext(synchronized(this@LastLockServer) { DeviceSummaries.newBuilder().addAllDeviceSummaries(devices.values).build() })
            responseObserver.onCompleted()
        }

        override fun streamDeviceSummaries(request: StreamDeviceSummariesRequest, responseObserver: StreamObserver<DeviceSummaries>) {
            synchronized(this@LastLockServer) {
                val matching = devices.values.filter {
                    (!request.hasCreatedAtOrAfter() || it.timeCreated >= request.createdAtOrAfter) &&
                        (!request.hasUpdatedAtOrAfter() || deviceUpdatedAt[it.deviceId]!! >= request.updatedAtOrAfter)
                }
                responseObserver.onNext(DeviceSummaries.newBuilder().addAllDeviceSummaries(matching).build())
                follow(summaryStreams, responseObserver, responseObserver)
            }
        }

        override fun streamDeviceUpdates(request: StreamDeviceUpdatesRequest, responseObserver: StreamObserver<DeviceUpdate>) {
            synchronized(this@LastLockServer) {
                if (request.hasUpdatedAtOrAfter()) updates.filter { it.timestamp >= request.updatedAtOrAfter }.forEach(responseObserver::onNext)
                follow(updateStreams, responseObserver, responseObserver)
            }
        }
    }

    /** Refuses a call without the right API key as UNAUTHENTICATED "bad key". */
    private inner class KeyCheck : ServerInterceptor {
        override fun <ReqT, RespT> interceptCall(call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>): ServerCall.Listener<ReqT> {
            if (headers.get(API_KEY) == apiKey) return next.startCall(call, headers)
            call.close(Status.UNAUTHENTICATED.withDescription("bad key"), Metadata())
            return object : ServerCall.Listener<ReqT>() {}
        }
    }
}

/** Arguments: port, API key, and optionally a file of input lines read before standard input. */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: LastLockServer <port> <api key> [file of input lines]")
        exitProcess(2)
    }
    val server = LastLockServer(args[1])
    val grpcServer = server.start(args[0].toInt())
    println("Last Lock server stand-in listening on 127.0.0.1:${grpcServer.port}")
    val lines = (args.getOrNull(2)?.let { File(it).readLines() } ?: emptyList()).asSequence() + generateSequence(::readLine)
    for (line in lines.filter { it.isNotBlank() }) {
        println(try { server.command(line) } catch (e: Exception) { "$line: $e" })
    }
    grpcServer.awaitTermination()
}
