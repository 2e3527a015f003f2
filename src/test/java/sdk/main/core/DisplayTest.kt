/*
 * Drives in-app messages through ModuleIAM into a resumed FragmentActivity under Robolectric, then
 * inspects the views added to its content frame. Each payload goes through updateMessages, and the
 * main looper is drained so the posted UI work runs before any assertion. The outcome is read in
 * three places: the stored event list, filtered by key; the titles and strings collected by the
 * recording listener; and ModuleIAM's parsedMessages. Some tests call buildMessage on a
 * Gson-parsed IAMMessage instead, to check theme merging and builder validation without showing
 * anything. The SDK is reset before and after each test, so no state carries over between them.
 */
package sdk.main.core

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import ir.beltetra.android.sdk.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sdk.main.core.inappmessaging.FontFamily
import sdk.main.core.inappmessaging.model.Button as ButtonModel
import sdk.main.core.inappmessaging.model.CardMessage
import sdk.main.core.inappmessaging.model.CouponMessage
import sdk.main.core.inappmessaging.model.ImageData
import sdk.main.core.inappmessaging.model.ImageOnlyMessage
import sdk.main.core.inappmessaging.model.ModalMessage
import sdk.main.core.inappmessaging.model.Text
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * J4: each layout shows in the resumed activity; impressions, clicks, dismissals and errors reach
 * the events and the app's listener.
 */
@RunWith(RobolectricTestRunner::class)
class DisplayTest {
    /**
     * Collects the title of each message the listener was told was shown. The test JSON uses the
     * title "title <id>", for example "title coupon".
     */
    private val shown = mutableListOf<String?>()
    private val listener = RecordingListener(shown)
    private lateinit var core: CoreInternal
    private lateinit var controller: ActivityController<FragmentActivity>
    /**
     * These getters re-read the controller and the core on every use, so they always point at the
     * current activity and ModuleIAM.
     */
    private val activity get() = controller.get()
    private val iam get() = core.moduleIAM
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)!!

    @Before
    fun start() {
        resetSdk()
        // The listener is put into the config before init so it receives callbacks for the first
        // message.
        core = CoreInternal.sharedInstance().init(testConfig().apply { inAppListner = listener })
        // setup() takes the activity through to resumed, which is the state in which messages are
        // displayed.
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    }

    @After
    fun stop() = resetSdk()

    /**
     * Without the idle call, the view work posted to the main looper would not have run when the
     * next assertion reads the content frame.
     */
    private fun show(id: String, fields: String) {
        iam.updateMessages("[${messageJson(id, fields)}]")
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the segmentation maps of the stored events with the given key, oldest first, so
     * tests can compare whole lists.
     */
    private fun events(key: String) = core.config_.sharedPref.eventsList().filter { it.key == key }.map { it.segmentation }

    /**
     * The !! makes a missing view fail the test at once; shownView below returns null so a test
     * can assert that a view is gone.
     */
    private fun <T : View> view(id: Int): T = content.findViewById<T>(id)!!

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun shownView(id: Int): View? = content.findViewById(id)

    @Test
    fun couponAndModalShowAndTheirAnswersReachEventsAndTheApp() {
        // The extra fields begin with a comma because they are added after the fields the helper
        // already writes into the JSON object.
        show("coupon", ""","layout":"COUPON","couponCode":"SAVE10","description":"ten off"""")
        assertEquals("SAVE10", text(R.id.coupon_txt_view))
        // No theme is given, so the title takes the default colour #212121.
        assertEquals(Color.parseColor("#212121"), view<TextView>(R.id.title_txt_view).currentTextColor)
        assertEquals("ten off", text(R.id.description_txt_view))
        // Collapsing removes the coupon and records IN_APP_CLOSED with dismissType CLICK, after
        // the IN_APP_DELIVERED recorded when it was shown.
        view<View>(R.id.collapse_button).performClick()
        assertNull(shownView(R.id.coupon_root))
        assertEquals(listOf(mapOf("id" to "coupon")), events("IN_APP_DELIVERED"))
        assertEquals(listOf(mapOf("id" to "coupon", "dismissType" to "CLICK")), events("IN_APP_CLOSED"))

        show("modal", ""","layout":"MODAL","showCount":2,"primaryButtonLabel":"Open","primaryButtonOnClick":"https://example.com/offer"""")
        // The payload asked for showCount 2; showing the message once leaves 1.
        assertEquals(1, iam.parsedMessages["modal"]!!.showCount)
        assertEquals("Open", text(R.id.action_button))
        // Clicking the primary button opens its URL with an ACTION_VIEW intent, removes the
        // message from the screen and from parsedMessages even though one show was left, and
        // records IN_APP_CLICK with actionUrl.
        view<View>(R.id.action_button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/offer", opened.dataString)
        assertNull(shownView(R.id.modal_root))
        assertFalse(iam.parsedMessages.containsKey("modal"))
        assertEquals(listOf(mapOf("id" to "modal", "actionUrl" to "https://example.com/offer")), events("IN_APP_CLICK"))
        assertEquals(listOf<String?>("title coupon", "title modal"), shown)
        // The modal ends with a click, so the listener hears the click and no dismiss for it.
        assertEquals(listOf("dismiss title coupon", "click https://example.com/offer"), listener.heard)
    }

    /**
     * Each build below lacks one field its type requires and must throw IllegalArgumentException:
     * a Text without a colour, a button with only text, an image with an empty URL, an image-only
     * message with no image, a modal with only a background or only a title, and a coupon with
     * only one of its two call-to-action colours.
     */
    @Test
    fun buildersRejectMessagesWithoutTheirRequiredFields() {
        val title = Text.builder().setText("t").setHexColor("#000000").build()
        assertThrows(IllegalArgumentException::class.java) { Text.builder().setText("t").build() }
        assertThrows(IllegalArgumentException::class.java) { ButtonModel.builder().setText(title).build() }
        assertThrows(IllegalArgumentException::class.java) { ImageData.builder().setImageUrl("").build() }
        assertThrows(IllegalArgumentException::class.java) { ImageOnlyMessage.builder().build(null, null) }
        assertThrows(IllegalArgumentException::class.java) { ModalMessage.builder().setBackgroundHexColor("#FFFFFF").build(null, null) }
        assertThrows(IllegalArgumentException::class.java) { ModalMessage.builder().setTitle(title).build(null, null) }
        assertThrows(IllegalArgumentException::class.java) { CouponMessage.builder().setTitle(title).setCtaLabelColor("#FFFFFF").build(null, null) }
        assertThrows(IllegalArgumentException::class.java) { CouponMessage.builder().setTitle(title).setCtaBgColor("#FFFFFF").build(null, null) }
    }

    @Test
    fun theMessageThemeOverridesTheDefaultTheme() {
        // Builds the message model from the same JSON the display path receives, without showing
        // it.
        fun build(fields: String) = iam.buildMessage(Gson().fromJson(messageJson("m", fields), IAMMessage::class.java))
        val buttons = ""","primaryButtonLabel":"Yes","secondaryButtonLabel":"No""""
        // The let adds the leading comma, which gives ,"theme":null,"primaryButtonLabel":"Yes",...
        // With no layout field the result is a CardMessage.
        val plain = build(""""theme":null$buttons""".let { ",$it" }) as CardMessage
        assertEquals("#212121", plain.title.hexColor)
        assertEquals("#FFFFFF", plain.backgroundHexColor)
        // Without a theme, the secondary button's text is #FFFFFF.
        assertEquals("#FFFFFF", plain.secondaryAction!!.button!!.text.hexColor)
        assertEquals(FontFamily.Default, plain.font)

        // The single entry in actions colours the text of both buttons (#00FF00), while the
        // primary button's background keeps its default #1565C0.
        val themed = build(
            ""","theme":{"title_color":"#FF0000","bg_color":"#000000","font":"VAZIR","actions":[{"color":"#00FF00"}],""" +
                """"message_style":{"color":"#0000FF","fontFamily":"IRANSANS"}}$buttons"""
        ) as CardMessage
        assertEquals("#FF0000", themed.title.hexColor)
        assertEquals("#000000", themed.backgroundHexColor)
        assertEquals(FontFamily.VAZIR, themed.font)
        assertEquals("#0000FF", themed.body!!.hexColor)
        assertEquals(FontFamily.IRANSANS, themed.body!!.fontFamily)
        assertEquals("#00FF00", themed.primaryAction!!.button!!.text.hexColor)
        assertEquals("#00FF00", themed.secondaryAction!!.button!!.text.hexColor)
        assertEquals("#1565C0", themed.primaryAction!!.button!!.buttonHexColor)

        // The coupon-only theme keys set the call-to-action background and label colours.
        val coupon = build(""","layout":"COUPON","theme":{"cta_background_coupon":"#111111","cta_font_color_coupon":"#222222"}""") as CouponMessage
        assertEquals("#111111", coupon.ctaBgColor)
        assertEquals("#222222", coupon.actionLabelColor)
        fun coupon(bg: String, text: String) = build(""","layout":"COUPON","couponCode":"C","theme":{"bg_color":"$bg","cta_font_color_coupon":"$text"}""")
        // Two coupons whose colours are swapped compare unequal, so the colours take part in
        // equality.
        assertNotEquals(coupon("#FFFFFF", "#000000"), coupon("#000000", "#FFFFFF"))
    }

    @Test
    fun eachLayoutBindsWhatItHasAndHidesTheRest() {
        // The RTL banner hides the body and image views when the message has neither.
        show("rtl", ""","layout":"BANNER_RTL"""")
        assertEquals("title rtl", text(R.id.title_txt_view))
        assertEquals(View.GONE, view<View>(R.id.body_txt_view).visibility)
        assertEquals(View.GONE, view<View>(R.id.image_view).visibility)
        // A back key released on the banner root dismisses it.
        view<View>(R.id.banner_root).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(shownView(R.id.banner_root))

        // The card binds the primary button it was given and hides the secondary one.
        show("card", ""","description":"body","primaryButtonLabel":"Go"""")
        assertEquals("body", text(R.id.body_txt_view))
        assertEquals("Go", text(R.id.primary_button))
        assertEquals(View.GONE, view<View>(R.id.secondary_button).visibility)
        view<View>(R.id.collapse_button).performClick()

        // The image is a local temp file given by URI, so loading it needs no network.
        val image = File.createTempFile("image", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        show("image", ""","layout":"IMAGE_ONLY","image":"${image.toURI()}"""")
        // The image loads off the main thread, so the test waits for the third shown callback
        // before it looks for a drawable.
        waitUntil { shown.size == 3 }
        assertNotNull(view<ImageView>(R.id.image_view).drawable)
        assertEquals(listOf("rtl", "card", "image"), events("IN_APP_DELIVERED").map { it["id"] })
        // The image message is still on screen, so only rtl and card have IN_APP_CLOSED events.
        assertEquals(listOf("rtl", "card"), events("IN_APP_CLOSED").map { it["id"] })
    }

    @Test
    fun aLayoutThatCannotBindOrAnImageThatCannotLoadIsAnError() {
        // "red1" is not a valid colour. The listener hears MISSING_BINDING_ERROR, but the stored
        // event gives the reason UNSPECIFIED_RENDER_ERROR.
        show("colour", ""","theme":{"title_color":"red1"}""")
        // An image file that does not exist gives IMAGE_FETCH_ERROR both to the listener and in
        // the event, and no banner is left on screen.
        show("missing", ""","layout":"BANNER","image":"file:///no/such/image.png"""")
        waitUntil { listener.heard.size == 2 }
        assertEquals(listOf("error MISSING_BINDING_ERROR", "error IMAGE_FETCH_ERROR"), listener.heard)
        assertEquals(
            listOf(mapOf("id" to "colour", "reason" to "UNSPECIFIED_RENDER_ERROR"), mapOf("id" to "missing", "reason" to "IMAGE_FETCH_ERROR")),
            events("IN_APP_VIEW_FAILED")
        )
        assertNull(shownView(R.id.banner_root))
        // Both failed messages are also dropped from parsedMessages.
        assertTrue(iam.parsedMessages.isEmpty())
    }

    @Test
    fun pausingTheActivityTakesTheMessageOff() {
        show("modal", ""","layout":"MODAL"""")
        assertNotNull(shownView(R.id.modal_root))
        // Pausing the activity removes the modal's view from the content frame.
        controller.pause()
        assertNull(shownView(R.id.modal_root))
    }
}
