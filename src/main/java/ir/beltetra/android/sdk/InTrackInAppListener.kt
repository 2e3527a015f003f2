/*
 * Re-exposes InAppMessageListener under this package with no added members, kept by @Keep.
 */
package ir.beltetra.android.sdk

import androidx.annotation.Keep
import sdk.main.core.InAppMessageListener

@Keep
interface InTrackInAppListener : InAppMessageListener
