/*
 * Lists the three gender values that ApiUserGender-typed user details can take.
 */
package ir.beltetra.android.sdk

import androidx.annotation.Keep

@Keep
enum class ApiUserGender {
    MALE,
    FEMALE,
    OTHER
}
