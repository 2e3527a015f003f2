/*
 * Holds one in-app message as read from JSON through Gson field names, with nullable text fields,
 * a display counter and nested theme and condition objects. Title and description are private and
 * only reachable through accessors that turn null into an empty string.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor, and keys absent from
 * the JSON keep these defaults, such as a fresh Theme.
 */
data class IAMMessage(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("communicationId")
    var communicationId: Int? = null,
    @SerializedName("layout")
    var layout: String? = null,
    @SerializedName("title")
    private var title: String? = null,
    @SerializedName("description")
    private var description: String? = null,
    @SerializedName("image")
    var image: String? = null,
    @SerializedName("backgroundImage")
    var backgroundImage: String? = null,
    @SerializedName("primaryButtonLabel")
    var primaryButtonLabel: String? = null,
    @SerializedName("primaryButtonOnClick")
    var primaryButtonOnClick: String? = null,
    @SerializedName("secondaryButtonLabel")
    var secondaryButtonLabel: String? = null,
    @SerializedName("secondaryButtonOnClick")
    var secondaryButtonOnClick: String? = null,
    @SerializedName("couponCode")
    var couponCode: String? = null,
    @SerializedName("showCount")
    var showCount: Int = 0,
    @SerializedName("theme")
    var theme: Theme? = Theme(),
    @SerializedName("endDate")
    var endDate: Date? = null,
    @SerializedName("whenAndWhereConditions")
    var whenAndWhereConditions: WhenAndWhereConditions? = WhenAndWhereConditions(),
) {
    /**
     * Postfix decrement returns the old value: with showCount 3 the call yields 3 and leaves 2.
     * Nothing stops it going below zero.
     */
    fun decreaseShowCount() = this.showCount--

    fun getTitle(): String {
        return title ?: ""
    }

    /**
     * The body text comes from the description field.
     */
    fun getBody(): String {
        return description ?: ""
    }

}
