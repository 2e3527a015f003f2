/*
 * Feeds in-app message payloads to ModuleIAM, either directly through updateMessages or by
 * publishing them on a TestBroker topic the SDK subscribes to. It then checks three things: the
 * in-memory parsedMessages, the per-owner store under the device id or the user id, and the
 * IN_APP_RECEIVED events. A fresh SDK is started before each test and reset after it. Some cases
 * re-initialise the SDK within a test, either to connect to a broker that is already running or to
 * reload what was stored.
 */
package sdk.main.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J2: in-app messages arrive over MQTT, merge into ModuleIAM and are kept per user.
 */
@RunWith(RobolectricTestRunner::class)
class InAppMessagesTest {
    private lateinit var core: CoreInternal
    private val iam get() = core.moduleIAM
    /**
     * Reads the core's SharedPref on every use, so it follows each re-initialisation.
     */
    private val store get() = core.config_.sharedPref

    @Before
    fun start() {
        resetSdk()
        core = CoreInternal.sharedInstance().init(testConfig())
    }

    @After
    fun stop() = resetSdk()

    /**
     * Returns the ids from IN_APP_RECEIVED events in the order they were recorded.
     */
    private fun receivedIds() = store.eventsList().filter { it.key == "IN_APP_RECEIVED" }.map { it.segmentation["id"] }

    @Test
    fun publishedMessagesAreHeldStoredAndFollowTheUser() {
        TestBroker().use { broker ->
            resetSdk()
            // The SDK is started again after the broker, so that its connection reaches this
            // broker.
            core = CoreInternal.sharedInstance().init(testConfig())
            val deviceTopic = "IN_APP/$PRODUCT_ID/A$DEVICE_ID"
            waitUntil { deviceTopic in broker.subscribedTopics }
            broker.publish(deviceTopic, "[${messageJson("m1")}]")
            waitUntil { iam.parsedMessages.containsKey("m1") }
            assertEquals(setOf("m1"), store.getIAMessages(DEVICE_ID).keys)
            assertEquals(listOf("m1"), receivedIds())

            // Setting a user clears the parsed messages and subscribes to the user's topic. The
            // device's stored m1 stays under DEVICE_ID.
            core.setUserId("u1")
            assertTrue(iam.parsedMessages.isEmpty())
            val userTopic = "IN_APP/$PRODUCT_ID/Uu1"
            waitUntil { userTopic in broker.subscribedTopics }
            broker.publish(userTopic, "[${messageJson("m2")}]")
            waitUntil { iam.parsedMessages.containsKey("m2") }
            assertEquals(setOf("m2"), iam.parsedMessages.keys)
            assertEquals(setOf("m2"), store.getIAMessages("u1").keys)
            assertEquals(setOf("m1"), store.getIAMessages(DEVICE_ID).keys)
        }
    }

    @Test
    fun updatesMergeByIdDropExpiredOnesAndRecordEachNewIdOnce() {
        iam.updateMessages("[${messageJson("a")},${messageJson("b")}]")
        // "a" is replaced by its newer copy, "b" is dropped because its end date has passed, and
        // the message with a null id is given a generated positive numeric id. Each id is recorded
        // as received once, across both updates.
        iam.updateMessages("[${messageJson("a", ""","couponCode":"NEW"""")},${messageJson("b", endDate = "2000-01-01T00:00:00Z")},${messageJson(null)}]")
        val generatedId = iam.parsedMessages.keys.single { it != "a" }
        assertTrue(generatedId.toLong() > 0)
        assertEquals("NEW", iam.parsedMessages["a"]!!.couponCode)
        assertEquals(listOf("a", "b", generatedId), receivedIds())
        assertEquals(setOf("a", generatedId), store.getIAMessages(DEVICE_ID).keys)
    }

    @Test
    fun storageKeepsTheLatestTenAndARestartDropsExpiredOnes() {
        // Of twelve messages, only the last ten are stored, m3 to m12, in the order they arrived.
        iam.updateMessages((1..12).joinToString(",", "[", "]") { messageJson("m$it") })
        assertEquals((3..12).map { "m$it" }, store.getIAMessages(DEVICE_ID).keys.toList())

        val stored = store.getIAMessages(DEVICE_ID)
        // m3 is made expired while m4 is left with no end date. After a restart, only m3 is
        // missing from the reloaded messages.
        stored["m3"]!!.endDate = java.util.Date(0)
        stored["m4"]!!.endDate = null
        store.setIAMessages(stored, DEVICE_ID)
        resetSdk()
        core = CoreInternal.sharedInstance().init(testConfig())
        assertEquals((4..12).map { "m$it" }, iam.parsedMessages.keys.toList())
    }

    @Test
    fun emptyUnreadableOrEarlyPayloadsAreIgnored() {
        iam.updateMessages("")
        iam.updateMessages(null as String?)
        // Empty, null and malformed payloads leave nothing parsed; the malformed one also writes a
        // "failed" log line.
        iam.updateMessages("{not json")
        assertTrue(iam.parsedMessages.isEmpty())
        assertTrue(logLines().any { it.startsWith("[ModuleIAM] updating inApp Messages failed") })

        // The ModuleIAM is built from a CoreInternal that was never initialised, and it ignores
        // the update.
        val notStarted = ModuleIAM(CoreInternal(), testConfig())
        notStarted.updateMessages("[${messageJson("x")}]")
        assertTrue(notStarted.parsedMessages.isEmpty())
    }
}
