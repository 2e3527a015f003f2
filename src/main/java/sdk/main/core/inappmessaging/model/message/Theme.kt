/*
 * Holds an in-app message's styling as Gson fills it from the JSON keys in each SerializedName.
 * Colors stay raw strings, per-element styles nest as ThemeParameters, and the private font and
 * border radius strings are converted by the methods below.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName
import sdk.main.core.inappmessaging.FontFamily

data class Theme(
    @SerializedName("title_color") var titleColor: String? = null,
    @SerializedName("description_color") var descriptionColor: String? = null,
    @SerializedName("bg_color") var bgColor: String? = null,
    @SerializedName("action_label_color") var actionLabelColor: String? = null,
    @SerializedName("action_bg_color") var actionBgColor: String? = null,
    @SerializedName("border_radius") private var borderRadius: String? = null,
    @SerializedName("cta_background_coupon") var ctaBackgroundCoupon: String? = null,
    @SerializedName("cta_font_color_coupon") var ctaFontColorCoupon: String? = null,
    @SerializedName("font") private var font: String? = null,

    @SerializedName("title") var title: ThemeParameters? = null,
    @SerializedName("message_style") var message: ThemeParameters? = null,
    @SerializedName("coupon") var coupon: ThemeParameters? = null,
    @SerializedName("actions") var actions: List<ThemeParameters>? = null,
){
    /**
     * Mapping the raw font string, including null, to a FontFamily is left to
     * FontFamily.fromString.
     */
    fun getFontFamily(): FontFamily {
        return FontFamily.fromString(font)
    }
    private fun getBorderRadius(): Int? {
        // Yields null for absent or non-integer text: "12" gives 12, but "12px" or "12.5" gives
        // null.
        return borderRadius?.toIntOrNull()
    }
}
