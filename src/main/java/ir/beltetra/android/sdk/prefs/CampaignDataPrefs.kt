/*
 * Counts screen views per in-app message in an in-memory map keyed by "SVC_" plus the message id,
 * so nothing here is persisted.
 */
package ir.beltetra.android.sdk.prefs

import sdk.main.core.inappmessaging.model.message.IAMMessage

internal class CampaignDataPrefs {

    private fun screenViewCountKey(message: IAMMessage) = "SVC_" + message.id

    /**
     * Returns null for a message never counted; messages with a null id all share the key
     * "SVC_null".
     */
    fun screenViewCount(message: IAMMessage) = viewsCountMaps[screenViewCountKey(message)]

    fun setScreenViewCount(message: IAMMessage, count: Int) {
        viewsCountMaps[screenViewCountKey(message)] = count
    }

    fun increaseScreenViewCount(message: IAMMessage) {
        // A missing count starts at 0, so the first increase stores 1.
        val currentValue = screenViewCount(message) ?: 0
        setScreenViewCount(message, currentValue + 1)
    }

    private val viewsCountMaps = mutableMapOf<String, Int>()
}
