// Stand-in for the daemon framework's API sync driver base: one thread per enabled Controller of
// the driver's platform connects, reports online or offline, and polls; only the members that
// LastLockDriver uses.
package z9.drivers.apisync

import org.slf4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ApiSyncTaskElement(val syncObjType: SyncObjType, val objUnid: Int)

class UnusedApiSyncSelectiveDeleteIterator

interface ApiSyncPollEvtsIterator {
    /** True while pollEvts has more to fetch at once. */
    fun hasMore(): Boolean
}

abstract class ApiSyncDriverBase<Api, Cache, Domain2Api, SelDel, PollEvts : ApiSyncPollEvtsIterator, Ext>(
    private val controllerDevPlatform: DevPlatform,
    private val driverName: String,
    controllerDevMod: DevMod,
    syncObjTypes: Array<SyncObjType>,
    syncObjSubTypes: Set<SyncObjSubType>,
    syncBatchSizes: Map<SyncObjType, Int>,
    private val doorDevPlatform: DevPlatform,
    private val evtPollInterval: Int,
    private val devStatePollInterval: Int,
    private val logger: Logger,
    selectiveDelete: Boolean,
    syncQueueCapacity: Int,
    selectiveDeleteIteratorFactory: Any?
) {
    lateinit var daemonGlobals: Z9DaemonGlobals

    val dbFacade: DbFacade
        get() = daemonGlobals.dbFacade

    open val numExecutorThreads: Int
        get() = 1

    private lateinit var threadGroup: ThreadGroup
    private lateinit var executor: Executor
    private val threads = CopyOnWriteArrayList<Thread>()
    private val states = ConcurrentHashMap<Int, ControllerState>()

    inner class ControllerState(controller: Controller) {
        val controllerUnid: Int? = controller.unid
        val accountUnid: Int? = controller.account?.unid
        val controllerAddress: String? = controller.address
        val controllerPort: Int? = controller.port
        val controllerPassword: String? = controller.password
        val controllerDisableEncryption: Boolean = controller.disableEncryption
        val logPrefix = "$driverName ${controller.name}[${controller.unid}]: "
        var api: Api? = null
        var cache: Cache? = null
        var domain2api: Domain2Api? = null
        var pollEvtsIterator: PollEvts? = null
        var ext: Ext? = null

        @Volatile
        var connected = false

        @Volatile
        var removed = false

        internal val stopSignal = CountDownLatch(1)
        internal var thread: Thread? = null
    }

    /** Runs each task of a controller while holding its state, so it never overlaps that controller's polls. */
    inner class Executor(numThreads: Int) {
        internal val executor = ScheduledThreadPoolExecutor(numThreads) { newThread("$driverName executor", it) }

        fun schedule(controllerUnid: Int?, logPrefix: String, runnable: Runnable, delay: Int, unit: TimeUnit) {
            executor.schedule({
                val state = controllerUnid?.let { states[it] }
                if (state != null && !state.removed) {
                    try {
                        synchronized(state) { runnable.run() }
                    } catch (e: Exception) {
                        logDriverLoopException(logger, "${logPrefix}scheduled task", e)
                    }
                }
            }, delay.toLong(), unit)
        }
    }

    abstract fun doConnect(controllerState: ControllerState)
    abstract fun reportOnline(controllerState: ControllerState)
    abstract fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?)
    abstract fun doLoadCache(controllerState: ControllerState)
    abstract fun doConnectSync(controllerState: ControllerState)
    abstract fun pollEvts(controllerState: ControllerState)
    abstract fun pollDevState(controllerState: ControllerState)
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)
    abstract fun onControllerStateRemoved(controllerState: ControllerState)
    abstract fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door)

    /** Starts one thread per enabled Controller of this driver's platform. */
    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        this.threadGroup = threadGroup
        executor = Executor(numExecutorThreads)
        val session = dbFacade.openSession()
        try {
            session.createQuery("from Controller where devPlatform = :platform and enabled = true", Controller::class.java)
                .setParameter("platform", controllerDevPlatform).list().forEach { controller ->
                    val state = ControllerState(controller)
                    states[controller.unid!!] = state
                    state.thread = newThread("$driverName controller ${controller.unid}") { runController(state) }.also { it.start() }
                }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun newThread(name: String, runnable: Runnable) = Thread(threadGroup, runnable, name).also { threads.add(it) }

    /** Connects until it works, then polls events and device state on their intervals. */
    private fun runController(state: ControllerState) {
        var nextEvtPoll = 0L
        var nextDevStatePoll = 0L
        try {
            while (!state.removed) {
                val now = System.currentTimeMillis()
                try {
                    synchronized(state) {
                        if (!state.connected) {
                            nextEvtPoll = now + CONNECT_RETRY_MS
                            nextDevStatePoll = nextEvtPoll
                            if (!connect(state)) return@synchronized
                            nextEvtPoll = now
                            nextDevStatePoll = now + devStatePollInterval
                        }
                        if (now >= nextEvtPoll) {
                            nextEvtPoll = now + evtPollInterval
                            do pollEvts(state) while (state.pollEvtsIterator?.hasMore() == true)
                        }
                        if (now >= nextDevStatePoll) {
                            nextDevStatePoll = now + devStatePollInterval
                            pollDevState(state)
                        }
                    }
                } catch (e: Exception) {
                    logDriverLoopException(logger, "${state.logPrefix}poll", e)
                    if (isDisconnectingException(e)) disconnect(state)
                }
                state.stopSignal.await(minOf(nextEvtPoll, nextDevStatePoll) - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            }
        } catch (e: InterruptedException) {
            logger.info("${state.logPrefix}controller thread interrupted")
        }
    }

    /** Connects, reports online, loads the cache and syncs; a CommOfflineReasonException reports it offline with the reason. */
    private fun connect(state: ControllerState): Boolean =
        try {
            doConnect(state)
            reportOnline(state)
            state.connected = true
            doLoadCache(state)
            doConnectSync(state)
            true
        } catch (e: CommOfflineReasonException) {
            logger.warn("${state.logPrefix}offline (${e.commOfflineReason}): ${e.message}")
            state.connected = false
            reportOffline(state, e.commOfflineReason)
            false
        }

    fun getExecutor() = executor

    fun findControllerStateByUnid(unid: Int): ControllerState? = states[unid]

    fun doorServicedByThisDriver(door: Door) = door.devPlatform == doorDevPlatform

    fun logDriverLoopException(logger: Logger, where: String, e: Exception) = logger.error("$where: $e", e)

    fun isDisconnectingException(e: Exception) = e is CommOfflineReasonException

    /** Reports the controller offline; its thread connects again on its next round. */
    fun disconnect(controllerState: ControllerState) {
        controllerState.connected = false
        reportOffline(controllerState, null)
    }

    /** A removed or disabled Controller of this driver stops; a changed Door under one of them is synced. */
    open fun onDbChanges(changes: List<DbChange>) {
        val session = dbFacade.openSession()
        try {
            for (change in changes) {
                if (change.type == Controller::class.java) {
                    val state = states[change.unid] ?: continue
                    val controller = session.get(Controller::class.java, change.unid)
                    if (controller == null || !controller.enabled) removeControllerState(state)
                } else if (change.type == Door::class.java) {
                    val state = session.get(Door::class.java, change.unid)?.physicalParent?.unid?.let { states[it] } ?: continue
                    executeSyncTaskElement(state, ApiSyncTaskElement(SyncObjType.DEV, change.unid))
                }
            }
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun removeControllerState(state: ControllerState) {
        logger.info("${state.logPrefix}controller removed or stopped")
        state.removed = true
        state.stopSignal.countDown()
        onControllerStateRemoved(state)
    }

    open fun stop() {
        states.values.filter { !it.removed }.forEach(::removeControllerState)
        executor.executor.shutdownNow()
    }

    open fun join(millis: Int) = threads.forEach { it.join(millis.toLong()) }

    open fun abort() = threads.forEach { it.interrupt() }

    open fun getThreads(): MutableList<Thread>? = ArrayList(threads)

    open fun healthCheck() {
        states.values.filter { !it.removed && it.thread?.isAlive == false }.forEach { logger.error("${it.logPrefix}controller thread has died") }
    }

    companion object {
        private const val CONNECT_RETRY_MS = 10_000L
    }
}
