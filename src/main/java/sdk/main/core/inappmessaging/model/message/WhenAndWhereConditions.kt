package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName

/**
 * When and where a message may show. Every field is optional; a missing one does not limit.
 * Times are in seconds.
 */
data class WhenAndWhereConditions(
    @SerializedName("screen") var screen: String? = null,
    @SerializedName("screenParameters") var screenParameters: Map<String, String>? = null,
    @SerializedName("screenTime") var screenTime: Long? = null,
    @SerializedName("sessionTime") var sessionTime: Long? = null,
    @SerializedName("screenViews") var screenViews: Int? = null,
    @SerializedName("customEvent") var customEvent: CustomEvent? = null,
) {
    /**
     * Met by an event that matches any one of the terms.
     */
    data class CustomEvent(
        @SerializedName("terms") var terms: List<Term>? = null,
    )

    /**
     * One term of a custom event condition. Both fields may be null: with every parameter
     * defaulted, Gson builds the object empty and leaves absent keys null. Segmentation values are
     * held as strings.
     */
    data class Term(
        @SerializedName("name") var name: String? = null,
        @SerializedName("segmentation") var segmentation: Map<String, String>? = null,
    )
}
