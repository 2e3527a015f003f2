/*
 * Runs the in-app messaging module under Robolectric: each test starts the SDK with a recording
 * listener, feeds message JSON through updateMessages, changes screen or records events, then
 * checks which titles reached the listener. Work the SDK posts to the main looper runs only when a
 * test idles it, so every check follows idle or idleFor. One test calls the screen and time
 * matchers directly.
 */
package sdk.main.core

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import ir.beltetra.android.sdk.InTrackConfig
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.main.core.inappmessaging.model.message.WhenAndWhereConditions

/**
 * J3: a message shows on the screen, after the time and on the event its conditions name.
 */
@RunWith(RobolectricTestRunner::class)
class TargetingTest {
    /**
     * Its view is an empty FrameLayout; with autoTrackingUseShortName on, the screen condition
     * names it by its simple class name.
     */
    class HomeFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = FrameLayout(inflater.context)
    }

    /**
     * This is a field, so a restart inside a test keeps the titles shown before it.
     */
    private val shown = mutableListOf<String?>()
    private lateinit var core: CoreInternal
    private val iam get() = core.moduleIAM

    /**
     * Each call drops the running SDK and inits a new one, so a test can call it again to change
     * the config. The listener is set after configure runs, so a configure block cannot replace
     * it.
     */
    private fun start(configure: InTrackConfig.() -> Unit = {}) {
        resetSdk()
        val config = testConfig().apply(configure)
        config.inAppListner = RecordingListener(shown)
        core = CoreInternal.sharedInstance().init(config)
    }

    @Before
    fun setUp() = start()

    @After
    fun tearDown() = resetSdk()

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The result begins with a comma so it can go into messageJson's extra: conditions("{}") gives
     * ,"whenAndWhereConditions":{}.
     */
    private fun conditions(json: String) = ""","whenAndWhereConditions":$json"""

    @Test
    fun screenAndEventConditionsDecideWhenAMessageShows() {
        // With the default config the activity's full class name matches, so only here shows:
        // elsewhere names another screen and event waits for its event.
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        iam.updateMessages(
            "[${messageJson("here", conditions("""{"screen":"androidx.fragment.app.FragmentActivity"}"""))}," +
                "${messageJson("elsewhere", conditions("""{"screen":"Other"}"""))}," +
                "${messageJson("event", conditions("""{"customEvent":{"terms":[{"name":"buy","segmentation":{"item":"book"}}]}}"""))}]"
        )
        idle()
        assertEquals(listOf<String?>("title here"), shown)

        // The item is pen, not the book the terms ask for, so nothing shows.
        core.events().recordEvent("buy", mapOf("item" to "pen"), null)
        idle()
        assertEquals(listOf<String?>("title here"), shown)
        core.events().recordEvent("buy", mapOf("item" to "book"), null)
        idle()
        assertEquals(listOf<String?>("title here", "title event"), shown)
    }

    @Test
    fun fragmentsAndNamedScreensAreTrackedWithTheirTitles() {
        start { autoTrackingUseShortName = true }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        iam.updateMessages("[${messageJson("fragment", conditions("""{"screen":"HomeFragment"}"""))}]")
        idle()
        assertTrue(shown.isEmpty())
        // The message shows only after this, as the empty list above checks.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, HomeFragment()).commitNow()
        idle()
        assertEquals(listOf<String?>("title fragment"), shown)

        // With auto tracking off, Cart is entered through customNavigatedTo and updateScreenData
        // below.
        start { inAppMessagingActivityAndFragmentAutoTracking = false }
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        iam.updateMessages(
            "[${messageJson("start", conditions("""{"screen":"[INT]_START_PAGE"}"""))}," +
                "${messageJson("cart", conditions("""{"screen":"Cart","screenParameters":{"items":"3"}}"""))}," +
                "${messageJson("views", conditions("""{"screen":"Cart","screenViews":2}"""))}]"
        )
        idle()
        // Cart opens with items 2, which misses the cart message's "3". updateScreenData then sets
        // 3, and the number 3 meets the string "3".
        CoreInternal.sharedInstance().iam().customNavigatedTo("Cart", mapOf("items" to 2))
        idle()
        CoreInternal.sharedInstance().iam().updateScreenData("Cart", mapOf("items" to 3))
        idle()
        // So far only the start-page message has shown. The cart message appears only once the
        // clock moves on one second.
        assertEquals(listOf<String?>("title fragment", "title start"), shown)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf<String?>("title fragment", "title start", "title cart"), shown)
        // Navigating again to the screen already shown is no new screen view.
        CoreInternal.sharedInstance().iam().customNavigatedTo("Cart", mapOf("items" to 3))
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf<String?>("title fragment", "title start", "title cart"), shown)
    }

    @Test
    fun timeAndViewMinimumsAreMetOnlyOnceReached() {
        // Parameters compare as text: tab 2 meets "2" but not "3". Empty conditions give the
        // RESUMED screen, and Other, only STARTED, is not matched.
        val screen = ScreenData(Lifecycle.State.RESUMED, screenData = mapOf("tab" to 2))
        val screens = mapOf(ScreenUnion("Home") to screen, ScreenUnion("Other") to ScreenData(Lifecycle.State.STARTED))
        assertEquals(screen, screens.matchScreen(WhenAndWhereConditions(screen = "Home", screenParameters = mapOf("tab" to "2"))))
        assertEquals(screen, screens.matchScreen(WhenAndWhereConditions()))
        assertNull(screens.matchScreen(WhenAndWhereConditions(screen = "Other")))
        assertNull(screens.matchScreen(WhenAndWhereConditions(screen = "Home", screenParameters = mapOf("tab" to "3"))))

        // screenTime 2 and sessionTime 5 are met by 2000 and 5000 in the second and third
        // arguments but not by 1999 or 4999. A null view count fails against screenViews 3, and
        // empty conditions still fail when the second argument is null.
        val limits = WhenAndWhereConditions(screenTime = 2, sessionTime = 5, screenViews = 3)
        assertTrue(ScreenTimeResult(limits, 2000, 5000, 3, null).filteredScreenTime())
        assertFalse(ScreenTimeResult(limits, 1999, 5000, 3, null).filteredScreenTime())
        assertFalse(ScreenTimeResult(limits, 2000, 4999, 3, null).filteredScreenTime())
        assertFalse(ScreenTimeResult(limits, 2000, 5000, null, null).filteredScreenTime())
        assertFalse(ScreenTimeResult(WhenAndWhereConditions(), null, 0, null, null).filteredScreenTime())
    }

    @Test
    fun aMessageShowsOnceWhileItHasShowsLeftAndAFailedOneIsDropped() {
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // twice may show two times, none has zero shows and never appears, and broken, with layout
        // IMAGE_ONLY, fails to show.
        iam.updateMessages(
            "[${messageJson("twice", ""","showCount":2""")},${messageJson("none", ""","showCount":0""")}," +
                "${messageJson("broken", ""","layout":"IMAGE_ONLY"""")}]"
        )
        idle()
        // twice still has one show left but does not show again, as the list below checks.
        iam.updateMessages("[${messageJson("later")}]")
        idle()
        assertEquals(listOf<String?>("title twice", "title later"), shown)
        // The one show took 1 from showCount: 2 became 1.
        assertEquals(1, iam.parsedMessages["twice"]!!.showCount)
        assertFalse(iam.parsedMessages.containsKey("broken"))
        // The failed message is gone from memory and from DEVICE_ID's stored messages, and an
        // IN_APP_VIEW_FAILED event carries its id.
        assertFalse(core.config_.sharedPref.getIAMessages(DEVICE_ID).containsKey("broken"))
        val failed = core.config_.sharedPref.eventsList().single { it.key == "IN_APP_VIEW_FAILED" }
        assertEquals("broken", failed.segmentation["id"])
    }
}
