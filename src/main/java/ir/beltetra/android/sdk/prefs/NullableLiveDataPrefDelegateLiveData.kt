/*
 * Setting this LiveData also stores the value under the owner delegate's preference key once the
 * delegate is initialized.
 */
package ir.beltetra.android.sdk.prefs

import androidx.lifecycle.MutableLiveData

internal class NullableLiveDataPrefDelegateLiveData<T>(private val owner: PrefsWrapper.NullableLiveDataPrefDelegate<T>) : MutableLiveData<T?>() {
    override fun setValue(value: T?) {
        if (owner.isInitialized) {
            owner.innerValue.prefKey?.let {
                owner.innerValue.setValue(it, value)
            }
        }
        // Observers are notified even when no key or initialization allowed the write.
        super.setValue(value)
    }
}
