package sdk.main.core.ext

import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * Null for an empty or unreadable string.
 */
fun <T> String.fromJson(type: Type): T? {
    if (isEmpty()) return null
    return try {
        // A new Gson is made on every call. Any exception, not only a syntax error, gives null.
        Gson().fromJson<T>(this, type)
    } catch (e: Exception) {
        null
    }
}
