package sdk.main.core

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import sdk.main.core.ext.nowMs

internal enum class TrackingScreenType {
    Activity,
    Fragment,
    NamedScreen,
}

/**
 * A tracked screen: an activity, a fragment or a screen the app names. Two unions are equal for
 * the same activity or fragment instance, or the same name.
 */
internal class ScreenUnion private constructor(
    val screenTitle: String,
    val trackingScreenType: TrackingScreenType,
    private val screen: Any,
) {
    /**
     * The title is read from the config when the union is made, so changing the short-name setting
     * later does not rename existing unions. Without a shared instance the full class name is
     * used.
     */
    constructor(activity: Activity) : this(titleOf(activity.javaClass), TrackingScreenType.Activity, activity)

    constructor(fragment: Fragment) : this(titleOf(fragment.javaClass), TrackingScreenType.Fragment, fragment)

    /**
     * The name is both the title and the identity, so two named screens with the same string are
     * equal.
     */
    constructor(screenClassName: String) : this(screenClassName, TrackingScreenType.NamedScreen, screenClassName)

    /**
     * The types must match too, so a named screen never equals an activity or fragment. Activities
     * and fragments compare by their own equals.
     */
    override fun equals(other: Any?): Boolean =
        other is ScreenUnion && other.trackingScreenType == trackingScreenType && other.screen == screen

    /**
     * Uses only the screen, which stays consistent with equals because equal unions hold equal
     * screens.
     */
    override fun hashCode(): Int = screen.hashCode()

    override fun toString(): String = "ScreenUnion($trackingScreenType $screenTitle)"

    private companion object {
        /**
         * The class's simple name when the config asks for short names, else its full name.
         */
        fun titleOf(screenClass: Class<*>): String =
            if (CoreInternal.sharedInstance()?.config?.autoTrackingUseShortName == true) screenClass.simpleName
            else screenClass.name
    }
}

/**
 * What is known of a tracked screen: its state, when it was last resumed and the data the app gave.
 */
internal data class ScreenData(
    var state: Lifecycle.State,
    var lastTimeCheck: Long = nowMs,
    var screenData: Map<String, Any>? = null,
)
