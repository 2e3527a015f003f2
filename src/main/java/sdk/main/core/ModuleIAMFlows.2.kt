package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import sdk.main.core.ext.getNowMs

/**
 * Auto-tracking defaults to on when the core instance or its config is not available yet.
 */
internal fun getActivityAndFragmentAutoTracking(): Boolean {
    val config = CoreInternal.sharedInstance()?.config
    return config?.inAppMessagingActivityAndFragmentAutoTracking ?: true
}

/**
 * Shared tick that collectors can observe; it only changes when refreshClock runs.
 */
val clock = MutableStateFlow(getNowMs())

private const val CLOCK_INVALIDATION_INTERVAL = 1000L

internal fun refreshClock() {
    clock.value = getNowMs()
}

/**
 * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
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
    // Cancels any running loop first, so repeated starts never leave two tickers updating the
    // clock.
    stopClockInvalidation()
    clockInvalidationJob = IAMScope.launch(Dispatchers.Main) {
        while (isActive) {
            delay(CLOCK_INVALIDATION_INTERVAL)
            // Re-checked after the delay so a cancel during the wait skips the final refresh.
            if (isActive) {
                refreshClock()
            }
        }
    }
}

internal var screenDataCounter = 0

internal fun Activity.getScreenUnion(): ScreenUnion {
    return ScreenUnion(this)
}

internal fun Fragment.getScreenUnion(): ScreenUnion {
    return ScreenUnion(this)
}

internal fun String.getScreenUnion(): ScreenUnion {
    return ScreenUnion(screenClassName = this)
}
