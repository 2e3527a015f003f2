/*
 * Describes the font and colors of one message element as parsed by Gson, with the font strings
 * kept private and converted through getters.
 */
package sdk.main.core.inappmessaging.model.message

import com.google.gson.annotations.SerializedName
import sdk.main.core.inappmessaging.FontFamily

data class ThemeParameters (
    @SerializedName("fontFamily") private var fontFamily: String?,
    @SerializedName("fontUrl") private var fontUrl : String?,
    @SerializedName("fontSize") private var fontSize: String?,
    @SerializedName("color") var color: String?,
    @SerializedName("bg_color") var actionColor: String?,
) {
    fun getFontSize(): Float? {
        // Null when the size is absent or not numeric: "14.5" gives 14.5f, while "14sp" gives
        // null.
        return fontSize?.toFloatOrNull()
    }

    fun getFontFamily(): FontFamily{
        return FontFamily.fromString(fontFamily)
    }

    override fun toString(): String {
        return "ThemeParameters(fontFamily=$fontFamily, fontUrl=$fontUrl, fontSize=$fontSize, color=$color, actionColor=$actionColor)"
    }

}
