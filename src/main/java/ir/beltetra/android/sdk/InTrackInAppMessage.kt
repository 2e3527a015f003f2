/*
 * Subclasses InAppMessageData with no additions, giving it a name in this package.
 */
package ir.beltetra.android.sdk

import androidx.annotation.Keep
import sdk.main.core.InAppMessageData

@Keep
class InTrackInAppMessage : InAppMessageData()
