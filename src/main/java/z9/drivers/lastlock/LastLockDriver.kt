/*
 * Connects controllers of platform LAST_LOCK to their remote API over gRPC, and mirrors the remote
 * devices as Door rows and the remote audits as Evt rows. doConnect builds and verifies a
 * LastLockApi, doLoadCache fills the device cache, and doConnectSync imports Doors and opens the
 * two device streams. pollEvts runs a batched catch-up from the newest stored event, then keeps
 * one audit stream open. Per-controller state sits on ControllerState. Its ext holds the three
 * stream handles, the resume high-water marks and two reconnect backoffs, which the stream
 * callbacks, the scheduled reconnect tasks and the poll methods all share. Each lifecycle call
 * goes to the base class first and then to a LastLockDoorDriver.
 */
package z9.drivers.lastlock

import io.grpc.StatusRuntimeException
import lastlock.api.AuditOuterClass
import org.OrgOuterClass
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Logging
import z9.util.NullSafe
import z9.validation.HeadlessValidationMgr
import z9.xml.DoorRef
import java.util.Date
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import javax.validation.ConstraintViolationException

/**
 * Driver for Last Lock controllers.
 * Doors on a Controller with devPlatform=LAST_LOCK are handled by this driver.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class LastLockDriver(
    evtPollInterval: Int = 300000,
    devStatePollInterval: Int = 300000
) : ApiSyncDriverBase<LastLockApi, LastLockApiCache, Domain2LastLock, UnusedApiSyncSelectiveDeleteIterator, LastLockPollEvtsIterator, LastLockControllerStateExtension>(
    DevPlatform.LAST_LOCK,
    "LastLock Driver",
    DevMod.IO_CONTROLLER_LAST_LOCK_INTEGRATION,
    arrayOf(SyncObjType.DEV),
    setOf(SyncObjSubType.DEV_DOOR),
    mapOf(Pair(SyncObjType.DEV, 100)),
    DevPlatform.LAST_LOCK,
    evtPollInterval, devStatePollInterval, logger, false, 1024, null
) {

    /**
     * Read on each access from the daemon's Last Lock driver config; when that setting is null the
     * executor gets a single thread.
     */
    override val numExecutorThreads: Int
        get() = daemonGlobals.daemonConfig.lastLockDriverConfig.numExecutorThreads ?: 1

    /**
     * Companion driver for this driver's doors. Each lifecycle override from run through abort
     * calls the base implementation first and then forwards the same call to this object, so the
     * two are started, stopped and checked together.
     */
    private val doorDriver = LastLockDoorDriver(this)

    /**
     * The base driver's threads start before the door driver's, and both use the same globals and
     * thread group.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)
        doorDriver.run(daemonGlobals, threadGroup)
    }

    override fun stop() {
        super.stop()
        doorDriver.stop()
    }

    /**
     * The two joins run one after the other and each gets the same millis limit.
     */
    override fun join(millis: Int) {
        super.join(millis)
        doorDriver.join(millis)
    }

    /**
     * Null lists from either side are skipped, so the result is never null but may be empty.
     */
    override fun getThreads(): MutableList<Thread>? {
        val result = ArrayList<Thread>()
        super.getThreads()?.let { result.addAll(it) }
        doorDriver.getThreads()?.let { result.addAll(it) }
        return result
    }

    /**
     * The same change list goes to both drivers, so each decides on its own which changes concern
     * it.
     */
    override fun onDbChanges(changes: List<DbChange>) {
        super.onDbChanges(changes)
        doorDriver.onDbChanges(changes)
    }

    override fun healthCheck() {
        super.healthCheck()
        doorDriver.healthCheck()
    }

    override fun abort() {
        super.abort()
        doorDriver.abort()
    }

    /**
     * Without an ext no stream was ever started for this controller, so there is nothing to
     * cancel.
     */
    override fun onControllerStateRemoved(controllerState: ControllerState) {
        // Returns when ext is missing.
        val ext = controllerState.ext ?: return
        logger.info("${controllerState.logPrefix}onControllerStateRemoved: cancelling streams")
        // Each handle is cancelled and then cleared, so ensureDeviceStreams and pollEvts see no
        // live stream for this state afterwards.
        ext.auditStreamHandle?.cancel(); ext.auditStreamHandle = null
        ext.deviceSummariesStreamHandle?.cancel(); ext.deviceSummariesStreamHandle = null
        ext.deviceUpdatesStreamHandle?.cancel(); ext.deviceUpdatesStreamHandle = null
    }

    /**
     * Resolves the endpoint, checks that an API key is present, and installs api, cache,
     * domain2api and pollEvtsIterator on the state only after a verifying call succeeds. A failed
     * attempt leaves the previous fields untouched and throws CommOfflineReasonException.
     */
    override fun doConnect(controllerState: ControllerState) {
        // The ext is created once and reused on later connects, so its high-water marks carry over
        // to the next connection; resetStreamReconnects is called on every connect attempt.
        if (controllerState.ext == null) controllerState.ext = LastLockControllerStateExtension()
        controllerState.ext?.resetStreamReconnects()

        // Determine host and port:
        //   - Controller has explicit address (e.g. "last-lock.example.com:443") -> use it, plaintext = controllerDisableEncryption
        //   - Controller has no address but env vars set -> use LAST_LOCK_HOST/LAST_LOCK_PORT, plaintext = LAST_LOCK_PLAINTEXT
        //   - Neither -> default to "localhost:443" with env LAST_LOCK_PLAINTEXT check
        val host: String
        // Each of these three vals is assigned exactly once in each branch below.
        val port: Int
        val usePlaintext: Boolean
        val address = controllerState.controllerAddress
        // The environment branch: controllerPort still wins. Otherwise LAST_LOCK_PORT="8443" gives
        // 8443, and an unset or non-numeric value gives 443.
        if (address.isNullOrBlank()) {
            host = System.getenv("LAST_LOCK_HOST") ?: "localhost"
            port = controllerState.controllerPort ?: System.getenv("LAST_LOCK_PORT")?.toIntOrNull() ?: 443
            // Plaintext only when LAST_LOCK_PLAINTEXT equals "true" in any letter case; unset or
            // any other value keeps encryption on.
            usePlaintext = System.getenv("LAST_LOCK_PLAINTEXT")?.equals("true", ignoreCase = true) ?: false
        } else {
            // For example, "host:8443" splits into host "host" and port 8443, unless
            // controllerPort is set. "host" with no colon has no second part, so the port falls
            // back to 443.
            val parts = address.split(":")
            host = parts[0]
            port = controllerState.controllerPort ?: parts.getOrNull(1)?.toIntOrNull() ?: 443
            // In the address branch, encryption follows controllerDisableEncryption and the
            // LAST_LOCK_PLAINTEXT variable is ignored.
            usePlaintext = controllerState.controllerDisableEncryption
        }

        // API key from controller password
        val apiKey = controllerState.controllerPassword
        // A null or blank password fails with AUTHENTICATION before any network call is made.
        if (apiKey.isNullOrBlank()) {
            throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION,
                "No API key configured (controller password is empty)")
        }

        logger.info("${controllerState.logPrefix}Connecting to Last Lock at $host:$port (plaintext=$usePlaintext, hasApiKey=${apiKey != null})")

        // Kept in a local until verified, so controllerState.api never points at an unverified
        // connection.
        val newApi = LastLockApi(host, port, usePlaintext, apiKey, controllerState.logPrefix)
        try {
            // connect alone may not prove reachability; the listDeviceSummaries round trip below
            // does. Its result is only counted here, and doLoadCache fetches the list again.
            newApi.connect()
            // Verify connectivity with a simple call
            val summaries = newApi.listDeviceSummaries()
            logger.info("${controllerState.logPrefix}Connected to Last Lock API, found ${summaries.size} devices")
            // Each successful connect installs an empty cache, a new Domain2LastLock and a new
            // poll iterator, so catch-up state starts over from a new iterator. doLoadCache relies
            // on api and cache being set here.
            controllerState.api = newApi
            controllerState.cache = LastLockApiCache(controllerState.logPrefix)
            controllerState.domain2api = Domain2LastLock(controllerState.logPrefix)
            controllerState.pollEvtsIterator = LastLockPollEvtsIterator()
        } catch (e: LastLockApiInvocationException) {
            val reason = lastLockCommOfflineReason(e)
            logger.warn("${controllerState.logPrefix}Failed to connect to Last Lock API ($reason): $e")
            newApi.disconnect()
            throw CommOfflineReasonException(reason, e)
        } catch (e: Exception) {
            val reason = lastLockCommOfflineReason(e)
            logger.warn("${controllerState.logPrefix}Failed to connect to Last Lock API ($reason): $e")
            newApi.disconnect()
            throw CommOfflineReasonException(reason, e)
        }
    }

    /**
     * Marks the controller ONLINE with a CONTROLLER_ONLINE event. The encryption state is derived
     * only from controllerDisableEncryption.
     */
    override fun reportOnline(controllerState: ControllerState) {
        // controllerUnid must be set; the !! throws otherwise.
        dbFacade.changeDevAspectState(controllerState.logPrefix, controllerState.controllerUnid!!,
            arrayOf(
                CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
                CommEncryptionStateDelta(if (controllerState.controllerDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED)
            ))
    }

    /**
     * Marks the controller OFFLINE with a CONTROLLER_OFFLINE event; the reason may be null and is
     * passed through unchanged.
     */
    override fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?) {
        dbFacade.changeDevAspectState(controllerState.logPrefix, controllerState.controllerUnid!!,
            arrayOf(
                CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.CONTROLLER_OFFLINE)),
                CommOfflineReasonDelta(commOfflineReason)
            ))
    }

    /**
     * Requires doConnect to have set api and cache, and throws IllegalStateException otherwise. It
     * replaces the cache contents with the full device list and records the newest creation time
     * as the resume point for the summaries stream.
     */
    override fun doLoadCache(controllerState: ControllerState) {
        val api = controllerState.api ?: throw IllegalStateException("API not initialized")
        val cache = controllerState.cache ?: throw IllegalStateException("Cache not initialized")
        val ext = controllerState.ext
        logger.info("${controllerState.logPrefix}Loading cache from Last Lock API")
        try {
            // Load all devices from the API into cache
            val devices = api.listDeviceSummaries()
            cache.loadDevices(devices)
            // Set high-water mark for stream resume
            ext?.lastDeviceCreatedAt = devices.mapNotNull { if (it.hasTimeCreated()) it.timeCreated else null }.maxOrNull()
            logger.info("${controllerState.logPrefix}Loaded ${devices.size} devices into cache")
        } catch (e: LastLockApiInvocationException) {
            logger.error("${controllerState.logPrefix}Failed to load cache: $e")
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, e)
        }
    }

    /**
     * Nothing is polled here. The call restarts whichever device stream has ended, and the
     * reconnect backoff is respected.
     */
    override fun pollDevState(controllerState: ControllerState) {
        ensureDeviceStreams(controllerState, reconnecting = false)
    }

    /**
     * The scheduled poll passes reconnecting=false, so the backoff gate in the private overload
     * applies.
     */
    override fun pollEvts(controllerState: ControllerState) {
        pollEvts(controllerState, reconnecting = false)
    }

    /**
     * Two phases: at most one catch-up batch from listAudits, then a liveness check that keeps,
     * restarts or force-restarts the audit stream. It returns quietly while any connection piece
     * is still missing. Exceptions other than LastLockApiInvocationException, such as database
     * errors, propagate to the caller.
     */
    private fun pollEvts(controllerState: ControllerState, reconnecting: Boolean) {
        val ext = controllerState.ext ?: return
        val api = controllerState.api ?: return
        val domain2api = controllerState.domain2api ?: return
        val pollIterator = controllerState.pollEvtsIterator ?: return

        // Catchup phase: fetch audits missed since the last known event
        if (pollIterator.catchupActive) {
            try {
                val batchServerTimeAfter = pollIterator.catchupServerTimeAfter
                // With no bound yet, the first page is requested without a lower limit.
                val audits = if (batchServerTimeAfter != null) {
                    api.listAudits(batchServerTimeAfter)
                } else {
                    api.listAudits()
                }
                // Record a successful fetch, same as the audit stream callback
                ext.auditStreamReconnect.onMessage()

                if (audits.isNotEmpty()) {
                    // Batch path: still fetching historical events
                    logger.info("${controllerState.logPrefix}pollEvts: catchup batch: ${audits.size} audits (serverTimeAfter=$batchServerTimeAfter)")
                    val maxServerTime = audits.maxOfOrNull { it.whenServer }
                    if (maxServerTime != null) {
                        // Advance serverTimeAfter for next batch — only during active catchup
                        pollIterator.catchupServerTimeAfter = maxServerTime
                        // Also update lastAuditServerTime so startAuditStream's 2-second backup covers the gap
                        ext.lastAuditServerTime = maxServerTime
                    }
                    // One session covers the whole batch and is committed once. processAudit
                    // catches its own per-audit failures, so one bad audit does not stop the rest
                    // from being saved.
                    val session = dbFacade.openSession()
                    try {
                        for (a in audits) {
                            processAudit(controllerState, domain2api, a, session)
                        }
                        DbFacade.flushAndCommitIfTransactionActive(session)
                    } finally { dbFacade.closeSession(session) }

                    // If API echoed back the same server_time we sent (or gave us nothing new),
                    // the catchup is complete — all events after serverTimeAfter have been fetched.
                    if (batchServerTimeAfter == null || maxServerTime == null || maxServerTime > batchServerTimeAfter) {
                        // Has more batches to fetch — stay in catchup mode
                        return
                    }
                    logger.info("${controllerState.logPrefix}pollEvts: catchup complete (no audits after serverTimeAfter=$batchServerTimeAfter)")
                    pollIterator.catchupActive = false
                } else {
                    // Empty first page: no historical events
                    logger.info("${controllerState.logPrefix}pollEvts: catchup complete")
                    pollIterator.catchupActive = false
                }
                // Fall through to start/ensure audit stream below
            } catch (e: LastLockApiInvocationException) {
                logger.warn("${controllerState.logPrefix}pollEvts: catchup failed: $e")
                // Catchup failure is not fatal — disable catchup and go on to the stream.
                pollIterator.catchupActive = false
            }
        }

        // Check if audit stream is alive; force-restart if stale for too long
        val existingHandle = ext.auditStreamHandle
        if (existingHandle != null && !existingHandle.isCompleted()) {
            val staleDuration = System.currentTimeMillis() - ext.lastAuditStreamActivity
            // 900_000 ms is 900 s. lastAuditStreamActivity is set when a stream starts and on each
            // message, so this fires only after 15 minutes of silence.
            if (staleDuration > 900_000L) {
                logger.warn("${controllerState.logPrefix}pollEvts: audit stream appears stale (no activity for ${staleDuration / 1000}s), force-restarting")
                // After a force-restart this call returns without reconnecting. The next poll sees
                // no handle and takes the restart path, and because the bound is cleared it
                // reseeds catch-up from the database.
                ext.auditStreamHandle?.cancel(); ext.auditStreamHandle = null
                pollIterator.catchupServerTimeAfter = null
            } else {
                if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}pollEvts: audit stream active (last activity ${staleDuration / 1000}s ago)")
                return
            }
        } else {
            // Stream is dead; back off reconnects after repeated failures, except on a scheduled
            // reconnect attempt which must continue after reservation expires.
            if (!reconnecting && ext.auditStreamReconnect.inBackoff(System.currentTimeMillis())) {
                if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}pollEvts: audit stream down, reconnect backed off (${ext.auditStreamReconnect.consecutiveErrors()} consecutive errors)")
                return
            }
            // Seed catchup before reconnecting the stream.
            if (pollIterator.catchupServerTimeAfter == null) {
                val session = dbFacade.openSession()
                try {
                    val latestHwTime = findMostRecentLastLockEvtHwTime(session, controllerState.controllerUnid!!)
                    if (latestHwTime != null) {
                        // The newest stored hwTime minus 60 seconds, floored at 0. For example,
                        // 5000 gives 4940 and 30 gives 0.
                        val catchupFrom = maxOf(0, latestHwTime - 60)
                        logger.info("${controllerState.logPrefix}pollEvts: seeding catchup from hwTime=${latestHwTime} - 60s = $catchupFrom")
                        pollIterator.catchupServerTimeAfter = catchupFrom
                        pollIterator.catchupActive = true
                        // Return here — catchup starts next poll cycle
                        return
                    }
                    // With no prior events the stream starts right away, resuming from
                    // lastAuditServerTime if one is known.
                    if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}pollEvts: no prior events in DB, skipping catchup")
                } finally { dbFacade.closeSession(session) }
            }
            logger.info("${controllerState.logPrefix}pollEvts: starting audit stream")
            startAuditStream(controllerState)
            // Cleared after the stream starts, so a later restart reseeds from the database rather
            // than reusing an old bound.
            pollIterator.catchupServerTimeAfter = null
        }
    }

    /**
     * Process a single audit event: look up Door and dedup, then convert and save.
     */
    private fun processAudit(
        controllerState: ControllerState,
        domain2api: Domain2LastLock,
        audit: AuditOuterClass.ReceivedAudit,
        session: Session
    ) {
        // The Door is looked up by externalId equal to the deviceId string within this
        // controller's account. Deduplication is scoped to this controller's events. The caller
        // owns the session and commits it; this method only saves.
        val deviceId = audit.deviceId
        val auditId = audit.auditId

        // Look up the Door entity; if not found, skip this audit
        val door = DbFacade.findByExternalIdAndAccount(session, Door::class.java, deviceId.toString(), controllerState.accountUnid) as Door?
        if (door == null) {
            if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}processAudit: no Door found for deviceId=$deviceId, skipping audit $auditId")
            return
        }

        // Check if this audit has already been processed
        if (auditId != null && findEvtByExternalId(session, controllerState.controllerUnid!!, auditId) != null) {
            if (logger.isTraceEnabled) logger.trace("${controllerState.logPrefix}processAudit: event with externalId=$auditId already exists, skipping")
            return
        }

        try {
            // One audit may produce several events. Each is deduplicated on its own, so a
            // reprocessed audit saves only the events not already stored.
            val evtBuilders = domain2api.toEvtBuilders(audit, door, session)
            for (evtBuilder in evtBuilders) {
                if (evtBuilder.evt.externalId != null) {
                    // Check if an event with this externalId already exists (dedup across overlapping polls)
                    if (findEvtByExternalId(session, controllerState.controllerUnid!!, evtBuilder.evt.externalId!!) != null) {
                        if (logger.isTraceEnabled) logger.trace("${controllerState.logPrefix}processAudit: event with externalId=${evtBuilder.evt.externalId} already exists, skipping")
                        continue
                    }
                }
                dbFacade.saveEvt(controllerState.logPrefix, session, evtBuilder)
            }
        } catch (e: Exception) {
            // Exceptions are logged and the audit is skipped (resilient processing).
            logger.error("${controllerState.logPrefix}processAudit: failed to process audit $auditId: $e", e)
        }
    }

    /**
     * No remote write happens at controller level; every element is only logged.
     */
    override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        when (taskElement.syncObjType) {
            SyncObjType.DEV -> {
                // Log sync task; the doorResync path (doDoorResync_singleDev) handles actual door updates.
                if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}executeSyncTaskElement: DEV ${taskElement.objUnid}")
            }
            else -> {
                if (logger.isTraceEnabled) logger.trace("${controllerState.logPrefix}executeSyncTaskElement: ${taskElement.syncObjType} - not handled at controller level")
            }
        }
    }

    /**
     * Order matters: Doors are imported before any stream delivers data, because processAudit
     * skips audits whose Door does not exist yet. The audit stream itself is started later by
     * pollEvts, not here.
     */
    override fun doConnectSync(controllerState: ControllerState) {
        if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}doConnectSync")
        // Phase 1: Import devices (Doors) from the controller
        importRemoteDevices(controllerState)
        // Phase 2: Start streaming device updates and audit events
        startDeviceStreams(controllerState)
        // Phase 3: Notify door driver that the parent controller is connected
        doorDriver.parentControllerConnected()
        if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}doConnectSync complete.")
    }

    /**
     * Start the gRPC server-stream for audit events. On each received audit, processes
     * it immediately and tracks the high-water mark for reconnect resume.
     *
     * On reconnect the stream resumes 2 seconds before the high-water mark;
     * processAudit skips the resulting duplicates.
     */
    private fun startAuditStream(controllerState: ControllerState) {
        // Missing connection pieces mean no stream is started.
        val api = controllerState.api ?: return
        val ext = controllerState.ext ?: return
        val domain2api = controllerState.domain2api ?: return

        // Cancel any existing handle
        ext.auditStreamHandle?.cancel()

        // Determine resume point: use lastAuditServerTime minus 2 seconds to avoid gaps.
        // The 2-second backup fetches some duplicates which processAudit skips.
        val serverTimeAfter = ext.lastAuditServerTime?.let { maxOf(0, it - 2) }

        logger.info("${controllerState.logPrefix}startAuditStream: starting stream with serverTimeAfter=$serverTimeAfter (backup=2s)")

        // This start time feeds both the staleness check in pollEvts and the stream lifetime
        // passed to the backoff's reserve.
        val streamStartedAt = System.currentTimeMillis()
        ext.lastAuditStreamActivity = streamStartedAt
        // Activity and backoff are updated before each audit is processed. Processing errors are
        // logged and never reach the stream. Both completion and error clear the handle and ask
        // the backoff for a reconnect; isError separates the two cases.
        ext.auditStreamHandle = api.streamAudits(
            serverTimeAfter,
            null,
            onMsg = { audit ->
                ext.lastAuditStreamActivity = System.currentTimeMillis()
                ext.auditStreamReconnect.onMessage()
                try {
                    processStreamedAudit(controllerState, domain2api, audit, ext)
                } catch (e: Exception) {
                    logger.error("${controllerState.logPrefix}startAuditStream: error processing audit: $e", e)
                }
            },
            onCompleted = {
                logger.info("${controllerState.logPrefix}startAuditStream: stream completed (will reconnect)")
                ext.auditStreamHandle = null
                scheduleStreamReconnect(controllerState, ext.auditStreamReconnect, ::AuditStreamReconnectTask, "audit", isError = false, streamStartedAt = streamStartedAt)
            },
            onError = { t ->
                logger.warn("${controllerState.logPrefix}startAuditStream: stream error: ${Logging.deEscalate(t.message)}")
                ext.auditStreamHandle = null
                scheduleStreamReconnect(controllerState, ext.auditStreamReconnect, ::AuditStreamReconnectTask, "audit", isError = true, streamStartedAt = streamStartedAt)
            }
        )
    }

    /**
     * The backoff receives whether the stream failed and how long it lived. A null delay means
     * this call schedules nothing. Only error-driven reconnects are logged.
     */
    private fun scheduleStreamReconnect(controllerState: ControllerState, backoff: StreamReconnectBackoff, newTask: (Int, StreamReconnectBackoff) -> Runnable, streamKind: String, isError: Boolean, streamStartedAt: Long) {
        val now = System.currentTimeMillis()
        val delayMs = backoff.reserve(isError, now - streamStartedAt, now) ?: return
        if (isError) {
            logger.info("${controllerState.logPrefix}scheduleStreamReconnect: $streamKind stream reconnect in ${delayMs / 1000}s (${backoff.consecutiveErrors()} consecutive errors)")
        }
        // The task is keyed by controllerUnid and receives the same backoff instance, which
        // reconnectTarget later compares by identity.
        getExecutor().schedule(controllerState.controllerUnid, controllerState.logPrefix, newTask(controllerState.controllerUnid!!, backoff), delayMs.toInt(), TimeUnit.MILLISECONDS)
    }

    /**
     * Drops stale tasks. The task's state is returned only if the controller is still known, still
     * has an ext, is connected, and its ext still holds the exact backoff object (===) that
     * scheduled the task.
     */
    private fun reconnectTarget(controllerUnid: Int, backoff: StreamReconnectBackoff, currentBackoff: (LastLockControllerStateExtension) -> StreamReconnectBackoff): ControllerState? {
        val state = findControllerStateByUnid(controllerUnid) ?: return null
        val ext = state.ext ?: return null
        return if (currentBackoff(ext) === backoff && state.connected) state else null
    }

    private inner class AuditStreamReconnectTask(private val controllerUnid: Int, private val backoff: StreamReconnectBackoff) : Runnable {
        override fun run() {
            // The reservation is released first, so it is freed even when the task is then
            // dropped.
            backoff.release()
            val state = reconnectTarget(controllerUnid, backoff) { it.auditStreamReconnect } ?: return
            try {
                // Runs one pollEvts pass, then repeats as long as the poll iterator reports more,
                // so remaining catch-up batches run back to back before the stream restarts.
                do {
                    pollEvts(state, reconnecting = true)
                } while (state.pollEvtsIterator?.hasMore() == true)
            } catch (e: Exception) {
                logDriverLoopException(logger, "${state.logPrefix}AuditStreamReconnectTask", e)
                // Failures are logged; those the base class treats as disconnecting also
                // disconnect the controller.
                if (isDisconnectingException(e)) disconnect(state)
            }
        }
    }

    /**
     * Both device streams share one backoff, so an error on either delays the restart of both.
     * Only a stream whose handle is missing or completed is restarted; a live one is left alone.
     */
    private fun ensureDeviceStreams(controllerState: ControllerState, reconnecting: Boolean) {
        val ext = controllerState.ext ?: return
        if (!reconnecting && ext.deviceStreamReconnect.inBackoff(System.currentTimeMillis())) {
            if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}ensureDeviceStreams: reconnect backed off (${ext.deviceStreamReconnect.consecutiveErrors()} consecutive errors)")
            return
        }
        if (ext.deviceSummariesStreamHandle == null || ext.deviceSummariesStreamHandle?.isCompleted() == true) startDeviceSummariesStream(controllerState)
        if (ext.deviceUpdatesStreamHandle == null || ext.deviceUpdatesStreamHandle?.isCompleted() == true) startDeviceUpdatesStream(controllerState)
    }

    /**
     * Starts both streams without checking them; each start method cancels its own previous
     * handle.
     */
    private fun startDeviceStreams(controllerState: ControllerState) {
        startDeviceSummariesStream(controllerState)
        startDeviceUpdatesStream(controllerState)
    }

    /**
     * Start stream for device summaries (new/updated devices). On each received summary,
     * updates the cache and triggers a re-import of devices when a new device appears.
     */
    private fun startDeviceSummariesStream(controllerState: ControllerState) {
        val api = controllerState.api ?: return
        val ext = controllerState.ext ?: return

        ext.deviceSummariesStreamHandle?.cancel()

        // Backup lastDeviceCreatedAt by 2 seconds to avoid gaps, same as audit stream
        val createdAtOrAfter = ext.lastDeviceCreatedAt?.let { maxOf(0L, it - 2) }

        // Used only for the backoff's lifetime input; device streams have no staleness check.
        val streamStartedAt = System.currentTimeMillis()
        logger.info("${controllerState.logPrefix}startDeviceSummariesStream: starting stream with createdAtOrAfter=$createdAtOrAfter (backup=2s)")
        // Messages refresh the shared device backoff. Processing errors are logged and do not end
        // the stream. Completion and error both clear this stream's handle and schedule a
        // DeviceStreamReconnectTask.
        ext.deviceSummariesStreamHandle = api.streamDeviceSummaries(
            createdAtOrAfter = createdAtOrAfter,
            updatedAtOrAfter = null,
            onMsg = { summaries ->
                ext.deviceStreamReconnect.onMessage()
                try {
                    processDeviceSummaries(controllerState, summaries)
                } catch (e: Exception) {
                    logger.error("${controllerState.logPrefix}startDeviceSummariesStream: error processing device summaries: $e", e)
                }
            },
            onCompleted = {
                logger.info("${controllerState.logPrefix}startDeviceSummariesStream: stream completed (will reconnect)")
                ext.deviceSummariesStreamHandle = null
                scheduleStreamReconnect(controllerState, ext.deviceStreamReconnect, ::DeviceStreamReconnectTask, "device", isError = false, streamStartedAt = streamStartedAt)
            },
            onError = { t ->
                logger.warn("${controllerState.logPrefix}startDeviceSummariesStream: stream error: ${Logging.deEscalate(t.message)}")
                ext.deviceSummariesStreamHandle = null
                scheduleStreamReconnect(controllerState, ext.deviceStreamReconnect, ::DeviceStreamReconnectTask, "device", isError = true, streamStartedAt = streamStartedAt)
            }
        )
    }

    /**
     * Start stream for device updates (including removals). On each received update,
     * updates the cache and triggers a re-import when needed.
     */
    private fun startDeviceUpdatesStream(controllerState: ControllerState) {
        // Missing connection pieces mean no stream is started.
        val api = controllerState.api ?: return
        val ext = controllerState.ext ?: return

        ext.deviceUpdatesStreamHandle?.cancel()

        // Backup lastDeviceUpdatedAt by 2 seconds to avoid gaps, same as audit stream
        val updatedAtOrAfter = ext.lastDeviceUpdatedAt?.let { maxOf(0L, it - 2) }

        val streamStartedAt = System.currentTimeMillis()
        logger.info("${controllerState.logPrefix}startDeviceUpdatesStream: starting stream with updatedAtOrAfter=$updatedAtOrAfter (backup=2s)")
        // Same callback pattern as the summaries stream, with the same shared device backoff, but
        // it clears only the updates handle.
        ext.deviceUpdatesStreamHandle = api.streamDeviceUpdates(
            updatedAtOrAfter = updatedAtOrAfter,
            onMsg = { update ->
                ext.deviceStreamReconnect.onMessage()
                try {
                    processDeviceUpdate(controllerState, update)
                } catch (e: Exception) {
                    logger.error("${controllerState.logPrefix}startDeviceUpdatesStream: error processing device update: $e", e)
                }
            },
            onCompleted = {
                logger.info("${controllerState.logPrefix}startDeviceUpdatesStream: stream completed (will reconnect)")
                ext.deviceUpdatesStreamHandle = null
                scheduleStreamReconnect(controllerState, ext.deviceStreamReconnect, ::DeviceStreamReconnectTask, "device", isError = false, streamStartedAt = streamStartedAt)
            },
            onError = { t ->
                logger.warn("${controllerState.logPrefix}startDeviceUpdatesStream: stream error: ${Logging.deEscalate(t.message)}")
                ext.deviceUpdatesStreamHandle = null
                scheduleStreamReconnect(controllerState, ext.deviceStreamReconnect, ::DeviceStreamReconnectTask, "device", isError = true, streamStartedAt = streamStartedAt)
            }
        )
    }

    private inner class DeviceStreamReconnectTask(private val controllerUnid: Int, private val backoff: StreamReconnectBackoff) : Runnable {
        override fun run() {
            // The reservation is released before the target checks, so a dropped task does not
            // hold it.
            backoff.release()
            val state = reconnectTarget(controllerUnid, backoff) { it.deviceStreamReconnect } ?: return
            try {
                // reconnecting=true skips the backoff gate, since this task's delay already came
                // from that backoff.
                ensureDeviceStreams(state, reconnecting = true)
            } catch (e: Exception) {
                logDriverLoopException(logger, "${state.logPrefix}DeviceStreamReconnectTask", e)
                if (isDisconnectingException(e)) disconnect(state)
            }
        }
    }

    /**
     * Process a batch of device summaries from the streaming API.
     * Updates the cache and triggers a device re-import when a new device appears.
     */
    private fun processDeviceSummaries(controllerState: ControllerState, summaries: OrgOuterClass.DeviceSummaries) {
        // Returns without work if the state has no cache or ext yet.
        val cache = controllerState.cache ?: return
        val ext = controllerState.ext ?: return

        var needsImport = false
        var maxCreatedAt: Long? = null

        // A device counts as new only if the cache lacked it before this batch. For example, a
        // batch of three summaries with one unknown deviceId triggers one full import after the
        // loop.
        for (ds in summaries.deviceSummariesList) {
            val deviceId = ds.deviceId

            // Check if this is a new device
            val existingInCache = cache.getDevice(deviceId)

            // Update cache
            cache.putDevice(ds)

            if (existingInCache == null) {
                needsImport = true
            }

            // Track high-water mark
            if (ds.hasTimeCreated()) {
                val tc = ds.timeCreated
                if (maxCreatedAt == null || tc > maxCreatedAt) {
                    maxCreatedAt = tc
                }
            }
        }

        // Update stream resume point
        if (maxCreatedAt != null) {
            ext.lastDeviceCreatedAt = maxCreatedAt
        }

        // Re-import devices if any new devices appeared
        if (needsImport) {
            // The import rereads the whole cache, so one call covers every new device in the
            // batch.
            importRemoteDevices(controllerState)
        }
    }

    /**
     * Process a device update from the streaming API (insert, replace, or delete).
     * Updates the cache and triggers a device re-import when needed.
     */
    private fun processDeviceUpdate(controllerState: ControllerState, update: OrgOuterClass.DeviceUpdate) {
        // Returns without work if the state has no cache or ext yet.
        val cache = controllerState.cache ?: return
        val ext = controllerState.ext ?: return

        var needsImport = false

        // A summary means insert or replace; only a deviceId means deletion. An update with
        // neither changes only the resume point.
        if (update.hasSummary()) {
            // Insert or replace — update cache; re-import only for a new device
            val summary = update.summary
            // Replacing a known device updates the cache but does not import, so nothing locally
            // changes for it.
            if (cache.getDevice(summary.deviceId) == null) {
                needsImport = true
            }
            cache.putDevice(summary)
        } else if (update.hasDeviceId()) {
            // Deletion — remove from cache; the re-import deletes the orphaned Door.
            cache.removeDevice(update.deviceId)
            needsImport = true
        }

        // Update stream resume point
        if (update.hasTimestamp()) {
            val ts = update.timestamp
            val current = ext.lastDeviceUpdatedAt
            // The mark only moves forward. For example, with current 500, a timestamp of 480
            // leaves 500.
            if (current == null || ts > current) {
                ext.lastDeviceUpdatedAt = ts
            }
        }

        // Re-import devices if any were added/removed
        if (needsImport) {
            importRemoteDevices(controllerState)
        }
    }

    /**
     * Process a single audit event received from the stream. Tracks the high-water
     * mark for reconnect resume, then processes the event if it maps to a door.
     */
    private fun processStreamedAudit(
        controllerState: ControllerState,
        domain2api: Domain2LastLock,
        audit: AuditOuterClass.ReceivedAudit,
        ext: LastLockControllerStateExtension
    ) {
        // Track high-water mark for reconnect
        val auditTime = audit.whenServer
        // The mark only moves forward and is raised before processing, so the resume point already
        // includes this audit when processing runs.
        if (ext.lastAuditServerTime == null || auditTime > ext.lastAuditServerTime!!) {
            ext.lastAuditServerTime = auditTime
        }

        // Process the event
        val session = dbFacade.openSession()
        try {
            processAudit(controllerState, domain2api, audit, session)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally { dbFacade.closeSession(session) }
    }

    /**
     * Import remote devices (Doors) from the cached API device summaries.
     * For each device, finds or creates a corresponding Door entity with
     * externalId = String.valueOf(deviceId), devPlatform = LAST_LOCK, devMod = DOOR_LAST_LOCK.
     */
    private fun importRemoteDevices(controllerState: ControllerState) {
        // A removed controller must not gain or lose Doors, so the whole import is skipped.
        if (controllerState.removed) {
            if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}importRemoteDevices: controller removed, skipping")
            return
        }
        if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}importRemoteDevices")
        // Headless validation is switched on before any Door is saved or updated below.
        HeadlessValidationMgr.setHeadless(true)
        // A cache is required here; the !! throws when called before doConnect has set one.
        val cache = controllerState.cache!!
        val devices = cache.getDevices()
        if (logger.isDebugEnabled) logger.debug("${controllerState.logPrefix}importRemoteDevices: ${devices.size} devices in cache")

        // Collect devices that don't have local Door entities yet
        val devicesToCreate = ArrayList<OrgOuterClass.DeviceSummary>()

        // Phase one, one session per device, so a failure on one device is logged and does not
        // affect the others.
        for (device in devices) {
            val deviceId = device.deviceId
            val deviceIdStr = deviceId.toString()

            // Check if a Door with this externalId already exists
            var loggable: Any? = null
            val session = dbFacade.openSession()
            try {
                val localDoor = DbFacade.findByExternalIdAndAccount(session, Door::class.java, deviceIdStr, controllerState.accountUnid) as Door?
                if (localDoor == null) {
                    // No local door — collect for creation
                    devicesToCreate.add(device)
                    // The finally still closes the session when the loop continues.
                    continue
                }
                loggable = localDoor
                if (logger.isTraceEnabled) logger.trace("${controllerState.logPrefix}importRemoteDevices: local ${DoorRef(localDoor)} found for deviceId=$deviceIdStr, will not create locally")

                // Update any fields that might have changed
                var localDoorUpdated = false

                // Backfill devMod if it is not DOOR_LAST_LOCK
                if (localDoor.devMod != DevMod.DOOR_LAST_LOCK) {
                    logger.info("${controllerState.logPrefix}importRemoteDevices: local ${DoorRef(localDoor)} with deviceId=$deviceIdStr does not have devMod=DOOR_LAST_LOCK: ${localDoor.devMod}, updating")
                    localDoor.devMod = DevMod.DOOR_LAST_LOCK
                    localDoorUpdated = true
                }

                // Log a name mismatch with upstream (informational only)
                if (device.hasDesc() && localDoor.name != device.desc) {
                    logger.info("${controllerState.logPrefix}importRemoteDevices: local ${DoorRef(localDoor)} with deviceId=$deviceIdStr name mismatch: local='${localDoor.name}', remote='${device.desc}'")
                }

                if (localDoorUpdated) {
                    logger.info("${controllerState.logPrefix}importRemoteDevices: updating local ${DoorRef(localDoor)} with deviceId=$deviceIdStr")
                    DbFacade.beginTransactionIfNotActive(session)
                    session.update(localDoor)
                }
                // Called even when nothing changed. As its name says, it commits only when a
                // transaction is active.
                DbFacade.flushAndCommitIfTransactionActive(session)
            } catch (e: Exception) {
                logger.warn("${controllerState.logPrefix}importRemoteDevices: ${Logging.toRefString(loggable)}: $e")
                logConstraintViolations(controllerState, e)
            } finally { dbFacade.closeSession(session) }
        }

        // Create devices not previously in Z9 database
        for (device in devicesToCreate) {
            var loggable: Any? = null
            val session = dbFacade.openSession()
            try {
                val deviceIdStr = device.deviceId.toString()
                logger.info("${controllerState.logPrefix}importRemoteDevices: building new Door object for deviceId=$deviceIdStr, desc=${device.desc}")
                val now = Date()
                val controller = session.get(Controller::class.java, controllerState.controllerUnid!!)
                if (controller == null) {
                    logger.warn("${controllerState.logPrefix}importRemoteDevices: Controller not in database, cannot create doors")
                    // This return leaves importRemoteDevices entirely, so the remaining creations
                    // and the orphan phase do not run.
                    return
                }
                val door = Door()
                door.created = now
                door.lastModified = now
                door.devPlatform = DevPlatform.LAST_LOCK
                door.address = ""
                door.enabled = true
                // The remote desc is used when present and not blank. For example, deviceId 42
                // with a blank desc gets "Last Lock 42".
                door.name = device.desc?.takeIf { device.hasDesc() && it.isNotBlank() } ?: "Last Lock $deviceIdStr"
                door.externalId = deviceIdStr
                door.devMod = DevMod.DOOR_LAST_LOCK
                door.physicalParent = controller
                door.node = controller.node
                door.account = controller.account
                door.site = null
                // New Doors start in card-only mode, ignore the parent's emergency static states
                // and have device actions disabled.
                door.doorConfig.defaultDoorMode = CommonDoorModes.CARD_ONLY()
                door.doorConfig.ignoreParentEmergencyStaticStateLocked = true
                door.doorConfig.ignoreParentEmergencyStaticStateUnlocked = true
                door.doorConfig.devActionsDisabled = true

                loggable = door

                // A Door with this externalId here belongs to another account: leave it in place and do not create one here
                val conflict = DbFacade.findByExternalId(session, Door::class.java, deviceIdStr) as Door?
                if (conflict != null) {
                    logger.warn("${controllerState.logPrefix}importRemoteDevices: Door ${DoorRef(conflict)} with externalId=$deviceIdStr belongs to different account ${Logging.toRefString(conflict.account as IntUnique?)}, not creating in this account")
                    continue
                }
                DbFacade.beginTransactionIfNotActive(session)
                session.save(door)
                logger.info("${controllerState.logPrefix}importRemoteDevices: saved: ${DoorRef(door)}")

                DbFacade.flushAndCommitIfTransactionActive(session)
            } catch (e: Exception) {
                logger.warn("${controllerState.logPrefix}importRemoteDevices: ${Logging.toRefString(loggable)}: $e")
                logConstraintViolations(controllerState, e)
            } finally { dbFacade.closeSession(session) }
        }

        // Delete any orphan doors whose externalId is no longer in remote devices
        var loggable: Any? = null
        val session = dbFacade.openSession()
        try {
            val controller = session.get(Controller::class.java, controllerState.controllerUnid!!)
            if (controller == null) {
                logger.warn("${controllerState.logPrefix}Controller not in database")
                return
            }
            loggable = controller
            val orphans = LinkedHashSet<Door>()
            // proxySafeCast turns each DOOR child into a Door; the set keeps the children's order
            // without repeats.
            controller.physicalChildren.forEach { if (it.devType == DevType.DOOR) orphans.add(ObjectModel.proxySafeCast(it, Door::class.java)!!) }
            val remoteExternalIds = cache.getDeviceIds().map { it.toString() }.toSet()
            for (orphan in orphans) {
                val orphanId = orphan.externalId
                if (orphanId != null && orphanId !in remoteExternalIds) {
                    logger.info("${controllerState.logPrefix}importRemoteDevices: deleting local ${DoorRef(orphan)} because not found in remote with externalId=$orphanId")
                    DbFacade.beginTransactionIfNotActive(session)
                    session.delete(orphan)
                }
            }
            // All deletions are committed together, so an error here is logged once for the whole
            // controller.
            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: Exception) {
            logger.warn("${controllerState.logPrefix}importRemoteDevices: ${Logging.toRefString(loggable)}: $e")
            logConstraintViolations(controllerState, e)
        } finally { dbFacade.closeSession(session) }
    }

    /**
     * require throws IllegalArgumentException for a door serviced by another driver. A blank
     * externalId throws before anything is sent to the door driver.
     */
    override fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        // Refuse door targets serviced by a different driver
        require(doorServicedByThisDriver(door))
        // A door without externalId cannot be matched to a remote device
        if (NullSafe.isNullOrBlank(door.externalId)) throw Exception("No externalId")
        doorDriver.doDoorResync_singleDev(sessionHolder, door)
    }

    /**
     * HQL with positional parameters and at most one row. An event with the same externalId under
     * another controller does not count as a duplicate.
     */
    private fun findEvtByExternalId(session: Session, controllerUnid: Int, externalId: String): Evt? {
        val list = session.createQuery("from Evt as o where o.externalId = ?0 and o.evtControllerRef.unid = ?1")
            .setString(0, externalId).setInteger(1, controllerUnid).setMaxResults(1).list()
        return if (list.isEmpty()) null else list[0] as Evt
    }

    /** Find the hwTime (epoch seconds) of the most recent evt with a non-null externalId for the specified
     * controller. Used to seed `catchupServerTimeAfter` before the audit stream is (re)started.
     */
    private fun findMostRecentLastLockEvtHwTime(session: Session, controllerUnid: Int): Int? {
        // Only events with an externalId are considered, newest hwTime first, limited to one row.
        val list = session.createQuery("select e.hwTime from Evt as e where e.externalId is not null and e.evtControllerRef.unid = ?0 order by e.hwTime desc")
            .setInteger(0, controllerUnid).setMaxResults(1).list()
        if (list.isEmpty()) return null
        // hwTime is a Date in milliseconds and becomes epoch seconds. For example, 5000123 ms
        // gives 5000.
        return ((list[0] as Date).time / 1000).toInt()
    }

    /** Log any ConstraintViolations found in the exception cause chain. */
    private fun logConstraintViolations(controllerState: ControllerState, e: Exception) {
        // Looks anywhere in the cause chain, not only at the top exception; without a violation
        // exception nothing is logged.
        val cve = findCause(e, ConstraintViolationException::class.java) ?: return
        for (v in cve.constraintViolations) {
            logger.warn("${controllerState.logPrefix}importRemoteDevices:   ${v.rootBeanClass?.simpleName}: ${v.propertyPath}: message=${v.message} messageTemplate=${v.messageTemplate}")
        }
    }

    /**
     * Returns AUTHENTICATION if any StatusRuntimeException in the chain has a status description
     * containing one of the listed phrases. It also returns AUTHENTICATION if the top or
     * direct-cause message contains "bad key", "unauthorized" or "unauthenticated". Everything
     * else is NETWORK. For example, a status description of "Unauthenticated: bad key" gives
     * AUTHENTICATION after lowercasing.
     */
    private fun lastLockCommOfflineReason(e: Throwable): CommOfflineReason {
        val message = e.message?.lowercase() ?: ""
        val causeMessage = e.cause?.message?.lowercase() ?: ""
        val statusException = findCause(e, StatusRuntimeException::class.java)
        if (statusException != null) {
            val description = statusException.status.description?.lowercase() ?: ""
            // "secure key" and "permission denied" are matched only in the gRPC status
            // description, not in the plain messages below.
            if ("bad key" in description || "secure key" in description || "unauthorized" in description || "unauthenticated" in description || "permission denied" in description) return CommOfflineReason.AUTHENTICATION
        }
        return if ("bad key" in message || "bad key" in causeMessage || "unauthorized" in message || "unauthorized" in causeMessage || "unauthenticated" in message || "unauthenticated" in causeMessage)
            CommOfflineReason.AUTHENTICATION
        else
            CommOfflineReason.NETWORK
    }

    /**
     * Starts with e itself and follows getCause, returning the first throwable of the requested
     * type, or null at the end of the chain.
     */
    private fun <T : Throwable> findCause(e: Throwable, type: Class<T>): T? {
        var current: Throwable? = e
        while (current != null) {
            if (type.isInstance(current)) return type.cast(current)
            current = current.cause
        }
        return null
    }
}
