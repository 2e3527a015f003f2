package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow of a map; every change publishes a new map, so collectors see each one.
 */
class MapStateFlow<K, V> private constructor(
    private val state: MutableStateFlow<Map<K, V>>,
) : StateFlow<Map<K, V>> by state {

    /**
     * Copies the initial map, so later changes to the caller's map do not leak in.
     */
    constructor(initial: Map<K, V>) : this(MutableStateFlow(initial.toMap()))

    val keys: Set<K>
        get() = state.value.keys

    operator fun get(key: K): V? = state.value[key]

    operator fun set(key: K, value: V) {
        // Publishes a new map. StateFlow skips an equal value, so storing the same value again
        // emits nothing.
        state.value = state.value + (key to value)
    }

    fun remove(key: K) {
        state.value = state.value - key
    }
}
