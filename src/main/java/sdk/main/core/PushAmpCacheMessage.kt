package sdk.main.core

import java.util.Date

/**
 * A push-amplifier message kept for later, until expDate.
 */
data class PushAmpCacheMessage(
    val id: String,
    val showed: Boolean,
    val expDate: Date,
    val data: MutableMap<String, String>?,
) {
    /**
     * Expired only once expDate is strictly earlier than now; a date equal to now is not expired.
     */
    fun isExpired(): Boolean = expDate.before(Date())
}
