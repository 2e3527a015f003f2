/*
 * Holds one key and an optional value, which Gson names "k" and "v".
 */
package ir.beltetra.android.sdk.prefs

import com.google.gson.annotations.SerializedName

@PublishedApi
internal data class JsonMapWrapper<Key, Value>(
    @SerializedName("k") val key: Key,
    @SerializedName("v") val value: Value?
)
