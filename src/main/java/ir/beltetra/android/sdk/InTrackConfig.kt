/*
 * Exposes the core Config under this package, with @Keep stopping shrinking tools from renaming
 * it.
 */
package ir.beltetra.android.sdk

import androidx.annotation.Keep
import sdk.main.core.Config

@Keep
class InTrackConfig : Config()
