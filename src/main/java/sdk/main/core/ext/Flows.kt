package sdk.main.core.ext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Emits the latest value again on every tick, so checks that depend on time are re-run.
 */
fun <T> Flow<T>.refreshWith(tick: Flow<*>): Flow<T> = combine(this, tick) { value, _ -> value }
