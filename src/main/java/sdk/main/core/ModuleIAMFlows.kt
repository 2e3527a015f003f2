/*
 * Tracks the lifecycle state of activities, fragments and named custom screens in one shared map,
 * and turns each parsed in-app message into a flow filtered by its screen conditions, an optional
 * custom-event filter and a schedule filter. Activity callbacks and a per-activity fragment
 * monitor both feed the same onCreated-to-onDestroyed handlers, which write screenTrackerMap.
 * Raised events go through a channel that is shared as eventsFlow. processMessages cancels earlier
 * collectors, starts or stops the one-second global clock, and launches a collector for each
 * message flow on a fresh main-thread scope. Clock ticks also add up sessionTotalTime.
 */
package sdk.main.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import ir.beltetra.android.sdk.prefs.CampaignDataPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted.Companion.Eagerly
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import sdk.main.core.ext.MapStateFlow
import sdk.main.core.ext.nowMs
import sdk.main.core.ext.refreshWith
import sdk.main.core.inappmessaging.model.message.EventModel
import sdk.main.core.inappmessaging.model.message.IAMMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import sdk.main.core.ext.getNowMs

/**
 * Implements the activity lifecycle callbacks and the event listener. Its screen map, event flow
 * and session timer are the inputs that the message flows built in generateMessageFlow read from.
 */
internal class ModuleIAMFlows(
        internal val iamModule: ModuleIAM,
) : Application.ActivityLifecycleCallbacks, ModuleEvents.InTrackEventListener {
    /**
     * Sends fragment view lifecycle callbacks to the same screen handlers, so each fragment
     * becomes its own entry in screenTrackerMap. Auto-tracking is read again on every callback, so
     * a config change takes effect at once.
     */
    private inner class FragmentStateMonitor : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
            if (activityAndFragmentAutoTracking) {
                onCreated(getScreenUnion(f))
            }
        }

        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
            if (activityAndFragmentAutoTracking) {
                onStarted(getScreenUnion(f))
            }
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (activityAndFragmentAutoTracking) {
                onResumed(getScreenUnion(f))
            }
        }

        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            if (activityAndFragmentAutoTracking) {
                onPaused(getScreenUnion(f))
            }
        }

        override fun onFragmentStopped(fm: FragmentManager, f: Fragment) {
            if (activityAndFragmentAutoTracking) {
                onStopped(getScreenUnion(f))
            }
        }

        override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
            if (activityAndFragmentAutoTracking) {
                onDestroyed(getScreenUnion(f))
            }
        }
    }

    override fun onEventRaised(
            key: String,
            segmentation: Map<String, Any>?,
            userDetails: UserDetails<*>?,
            instant: UtilsTime.Instant,
            processedSegmentation: Boolean,
            isSystemEvent: Boolean
    ) {
        // eventsChannel is a rendezvous channel, so trySend succeeds only while the shared
        // collector is waiting for an item. Otherwise it returns a failed result without throwing,
        // and that event is lost. A null segmentation becomes an empty map.
        try {
            eventsChannel.trySend(EventModel(
                    name = key,
                    segmentations = segmentation ?: HashMap(),
                    userDetails = userDetails,
            ))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The getter reads iamModule's map on every access, so processMessages and onResumed always
     * see the current message set.
     */
    private inline val parsedMessages: Map<String, IAMMessage>
        get() = iamModule.parsedMessages

    internal val campaignDataPrefs = CampaignDataPrefs()
    /**
     * A screen has an entry only from onCreated to onDestroyed. Later transitions use ?. and are
     * ignored for screens that have no entry.
     */
    internal val screenTrackerMap = MapStateFlow(hashMapOf<ScreenUnion, ScreenData>())

    private val eventsChannel = Channel<EventModel>()
    /**
     * Eagerly starts draining the channel in IAMScope as soon as the object is built. There is no
     * replay, so a message flow subscribed later never sees earlier events.
     */
    private val eventsFlow = eventsChannel.consumeAsFlow().shareIn(IAMScope, Eagerly)

    /**
     * Holds at most one monitor per activity, so fragment callbacks are registered only once.
     */
    private val activityToFragmentStateMonitorMap = hashMapOf<FragmentActivity, FragmentStateMonitor>()
    private var messagesFlows: List<Flow<IAMMessage>> = mutableListOf()
    private var messagesFlowsJobs: List<Job> = mutableListOf()

    internal var shownMessageIds: MutableList<String> = mutableListOf()

    private var collectScope: CoroutineScope? = null

    @Keep
    val clockObserver = IAMScope.launch(Main) {
        // Each tick adds the time since the last check. For example, a last check at 10000 and a
        // tick at 11000 add 1000. Because the delta comes from the stored timestamp, skipped or
        // conflated ticks still count.
        clock.collectLatest {
            // Accumulates the session time on every clock tick
            val now = nowMs
            sessionTotalTime.value += now - sessionTotalTimeLastTimeCheck
            sessionTotalTimeLastTimeCheck = now
        }
    }

    internal fun onCreated(screen: ScreenUnion) {
        // Always replaces the entry, which resets its state, screen data and timing for a screen
        // that is created again.
        screenTrackerMap[screen] = ScreenData(state = Lifecycle.State.CREATED)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onCreated ${screen.screenTitle}")
    }

    internal fun onStarted(screen: ScreenUnion) {
        screenTrackerMap[screen]?.state = Lifecycle.State.STARTED
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onStarted ${screen.screenTitle}")
    }

    internal fun onResumed(screen: ScreenUnion) {
        // Starts a new visible-time measurement. The view count is raised for every parsed
        // message, not only for messages whose conditions match this screen.
        screenTrackerMap[screen]?.let {
            it.lastTimeCheck = nowMs
            it.state = Lifecycle.State.RESUMED
            parsedMessages.forEach { (_, msg) -> campaignDataPrefs.increaseScreenViewCount(msg) }
        }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onResumed ${screen.screenTitle}")
    }

    internal fun onPaused(screen: ScreenUnion) {
        // Paused goes back to STARTED and stopped goes back to CREATED, which mirrors the androidx
        // Lifecycle states.
        screenTrackerMap[screen]?.state = Lifecycle.State.STARTED
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onPaused ${screen.screenTitle}")
    }

    internal fun onStopped(screen: ScreenUnion) {
        screenTrackerMap[screen]?.state = Lifecycle.State.CREATED
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onStopped ${screen.screenTitle}")
    }

    internal fun onDestroyed(screen: ScreenUnion) {
        screenTrackerMap.remove(screen)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] onDestroyed ${screen.screenTitle}")
    }

    private fun updateScreenData(screen: ScreenUnion, screenData: Map<String, Any>?) {
        // Data for a screen that is not tracked is dropped.
        screenTrackerMap[screen]?.let { it.screenData = screenData }
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] updateScreenData ${screen.screenTitle}")
    }

    private fun ensureFragmentStateMonitor(activity: FragmentActivity) {
        if (!activityToFragmentStateMonitorMap.containsKey(activity)) {
            FragmentStateMonitor().also {
                activityToFragmentStateMonitorMap[activity] = it
                // Passing true also delivers callbacks for child fragments nested at any depth.
                activity.supportFragmentManager.registerFragmentLifecycleCallbacks(it, true)
            }
        }
    }

    private fun removeFragmentStateMonitor(activity: FragmentActivity) {
        activityToFragmentStateMonitorMap.remove(activity)?.let {
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(it)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!activityAndFragmentAutoTracking) return
        onCreated(getScreenUnion(activity))
        (activity as? FragmentActivity)?.let { ensureFragmentStateMonitor(it) }
    }

    override fun onActivityStarted(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        // Repeated on start for activities that were already created before tracking began. The
        // containsKey check keeps this idempotent.
        onStarted(getScreenUnion(activity))
        (activity as? FragmentActivity)?.let { ensureFragmentStateMonitor(it) }
    }

    override fun onActivityResumed(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onResumed(getScreenUnion(activity))
    }

    override fun onActivityPaused(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onPaused(getScreenUnion(activity))
    }

    override fun onActivityStopped(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        onStopped(getScreenUnion(activity))
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        if (!activityAndFragmentAutoTracking) return
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!activityAndFragmentAutoTracking) return
        // Unregisters the monitor and releases the map's strong reference to the destroyed
        // activity.
        onDestroyed(getScreenUnion(activity))
        (activity as? FragmentActivity)?.let { removeFragmentStateMonitor(it) }
    }

    internal val sessionTotalTime = MutableStateFlow(0L)
    /**
     * The session timer baseline is the construction time, so the first tick counts from here.
     */
    internal var sessionTotalTimeLastTimeCheck = nowMs

    fun updateScreenData(activity: Activity, screenData: Map<String, Any>?) {
        updateScreenData(getScreenUnion(activity), screenData)
    }

    fun updateScreenData(f: Fragment, screenData: Map<String, Any>?) {
        updateScreenData(getScreenUnion(f), screenData)
    }

    fun updateScreenData(customScreen: String, screenData: Map<String, Any>?) {
        updateScreenData(getScreenUnion(customScreen), screenData)
    }

    @JvmOverloads
    fun customNavigatedTo(customScreen: String, screenData: Map<String, Any>? = null) {
        // Example: named screen A is RESUMED and B is navigated to. A is paused, stopped and
        // removed, then B is created, started and resumed, and finally given screenData.
        // Navigating to B again only updates its data.
        val union = getScreenUnion(customScreen)
        CoreInternal.sharedInstance()?.L?.d("[ModuleIAMFlows] custom navigation to $union")
        // Iterate over a copy of the keys, the loop removes entries from the map
        screenTrackerMap.keys.toTypedArray().forEach {
            // Only other named screens are torn down; activity and fragment screens, and the
            // screen navigated to, keep their tracked state.
            if (it.trackingScreenType == TrackingScreenType.NamedScreen && it != union) {
                onPaused(it)
                onStopped(it)
                onDestroyed(it)
            }
        }
        if (screenTrackerMap[union] == null) onCreated(union)
        // The comparisons use == false, so a missing entry skips the transition instead of acting
        // on it.
        if (screenTrackerMap[union]?.state?.isAtLeast(Lifecycle.State.STARTED) == false) onStarted(union)
        if (screenTrackerMap[union]?.state?.isAtLeast(Lifecycle.State.RESUMED) == false) onResumed(union)
        updateScreenData(union, screenData)
    }

    fun processMessages() {
        CoreInternal.sharedInstance()?.L?.i("[ModuleIAMFlows] start processing messages $parsedMessages")

        // The clock ticks only while there are messages to evaluate.
        if (parsedMessages.isEmpty()) stopClockInvalidation()
        else startClockInvalidation()

        // Old collectors are cancelled before new ones start, so no message flow is collected
        // twice after a reload.
        messagesFlowsJobs.forEach { it.cancel() }
        collectScope?.cancel()

        // SupervisorJob keeps one failing message collector from cancelling the others.
        collectScope = CoroutineScope(SupervisorJob() + Main)
        messagesFlows = parsedMessages.map { generateMessageFlow(it.value) }.filterNotNull()
        messagesFlowsJobs = messagesFlows.map { collectScope!!.launch(Main) { it.processMessageFlow(this@ModuleIAMFlows) } }
    }

    /**
     * Pipeline: the screen map, refreshed with the clock, is matched against the conditions, then
     * turned into screen time, filtered, and deduplicated into the message itself. Custom events
     * are optionally added, and the schedule filter comes last.
     */
    private fun generateMessageFlow(message: IAMMessage): @JvmSuppressWildcards Flow<IAMMessage> {
        val conditions = message.whenAndWhereConditions
        val whenAndWhereFlow = if (conditions != null) {
            val matchScreenFlow = screenTrackerMap
                    .refreshWith(clock)
                    .map { it.matchScreen(conditions) }
            val screenTimeFlows = matchScreenFlow
                    .map { it.screenTime(conditions, this, message) }
            val distinctMessage = screenTimeFlows
                    .filter { it.filteredScreenTime() }
                    .distinctUntilChangedBy { it.messageDeepEquals(message) }
                    .map { message }
            val eventFilter = conditions.customEvent
            // combine emits only after both sides have emitted once, and then on each later
            // emission from either side. So the message needs at least one matching event as well
            // as a screen match.
            if (eventFilter != null && !eventFilter.terms.isNullOrEmpty()) {
                eventsFlow
                        .filter { it.filteredEvents(eventFilter) }
                        .combine(distinctMessage) { _, msg -> msg }
            } else distinctMessage
        } else MutableStateFlow(message)
        return whenAndWhereFlow.filter { it.scheduleFilter(this) }
    }
}

/**
 * Defaults to true when the core instance or its config is missing.
 */
internal val activityAndFragmentAutoTracking: Boolean get() {
    val config = CoreInternal.sharedInstance()?.config
    return config?.inAppMessagingActivityAndFragmentAutoTracking ?: true
}

/**
 * A StateFlow emits only when the value changes, so collectors react only to refreshes that move
 * the time forward.
 */
val clock = MutableStateFlow(getNowMs())

private const val CLOCK_INVALIDATION_INTERVAL = 1000L

internal fun refreshClock() {
    clock.value = getNowMs()
}

/**
 * The SupervisorJob keeps the clock, the event sharing and clockObserver independent of each
 * other's failures.
 */
val IAMScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

@Volatile
private var clockInvalidationJob: Job? = null

@Synchronized
internal fun stopClockInvalidation() {
    clockInvalidationJob?.cancel()
    clockInvalidationJob = null
}

@Synchronized
internal fun startClockInvalidation() {
    // Stopping first leaves at most one ticking job after repeated calls.
    stopClockInvalidation()
    clockInvalidationJob = IAMScope.launch(Dispatchers.Main) {
        while (isActive) {
            // The delay comes first, so the first refresh happens one interval after the start.
            delay(CLOCK_INVALIDATION_INTERVAL)
            if (isActive) {
                refreshClock()
            }
        }
    }
}

internal var screenDataCounter = 0

/**
 * Each call builds a new ScreenUnion. Lookups in screenTrackerMap from separate calls depend on
 * ScreenUnion equality treating them as the same screen.
 */
internal fun getScreenUnion(activity: Activity): ScreenUnion {
    return ScreenUnion(activity)
}

internal fun getScreenUnion(f: Fragment): ScreenUnion {
    return ScreenUnion(f)
}

internal fun getScreenUnion(customScreen: String): ScreenUnion {
    return ScreenUnion(screenClassName = customScreen)
}
