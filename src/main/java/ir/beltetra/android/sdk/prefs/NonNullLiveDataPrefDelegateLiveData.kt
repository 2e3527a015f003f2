package ir.beltetra.android.sdk.prefs

import androidx.lifecycle.MutableLiveData

/**
 * Writes go to the backing pref first, then observers are notified.
 */
internal class NonNullLiveDataPrefDelegateLiveData<T>(private val owner: PrefsWrapper.NonNullLiveDataPrefDelegate<T>) : MutableLiveData<T>() {

    @Suppress("UNCHECKED_CAST")
    override fun setValue(value: T) {
        // Before the delegate is initialized, values reach observers only and are not stored.
        if (owner.isInitialized) {
            owner.innerValue.prefKey?.let {
                // Mark the write as coming from this live data so the map delegate does not echo it back
                (owner.innerValue as? PrefsWrapper.HashMapPrefsDelegate<*, *>)?.run { isLoopbackChange = true }
                owner.innerValue.setValue(it, value)
                (owner.innerValue as? PrefsWrapper.HashMapPrefsDelegate<*, *>)?.run { isLoopbackChange = false }
            }
        }
        // Map prefs publish the delegate's internal map, not the passed value, so observers see
        // the stored state.
        when (val innerValue = owner.innerValue) {
            is PrefsWrapper.HashMapPrefsDelegate<*, *> -> super.setValue(innerValue.internalMap as T)
            else -> super.setValue(value)
        }
    }
}
