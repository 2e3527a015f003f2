package sdk.main.core.ext

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * setValue on the main thread, postValue on any other.
 */
fun <T> MutableLiveData<T>.setOrPostValue(value: T?) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        this.value = value
    } else {
        // postValue delivers later, and a newer post replaces one not yet delivered.
        postValue(value)
    }
}
