/*
 * Hands five colour strings (title, description, background, action label, action background) and
 * a font family unchanged to InAppMessageTheme's constructor, adding nothing.
 */
package ir.beltetra.android.sdk

import androidx.annotation.Keep
import sdk.main.core.InAppMessageTheme
import sdk.main.core.inappmessaging.FontFamily

@Keep
class InTrackInAppMessageTheme(titleColor: String, descriptionColor: String, bgColor: String, actionLabelColor: String, actionBgColor: String, font: FontFamily) : InAppMessageTheme(titleColor, descriptionColor, bgColor, actionLabelColor, actionBgColor, font)
