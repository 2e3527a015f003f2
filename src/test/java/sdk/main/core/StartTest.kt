/*
 * Runs the SDK the way the example application starts it, with no init call in the test itself. A
 * TestBroker is started once for the whole class, before Robolectric creates the application whose
 * onCreate calls init. It is closed when the class ends. The test waits for the device's in-app
 * topic to be subscribed, then checks the connection log line and that the device id was stored.
 */
package sdk.main.core

import ir.beltetra.android.sdk.example.ExampleApplication
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * J1: the example app starts the SDK, which opens the in-app MQTT channel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class StartTest {
    /**
     * The broker lives in the companion so that it is already running before the application's
     * onCreate connects for the test.
     */
    companion object {
        private lateinit var broker: TestBroker

        @JvmStatic
        @BeforeClass
        fun startBroker() {
            // The SDK is reset before the broker starts, so no earlier test's instance is still
            // connected.
            resetSdk()
            broker = TestBroker()
        }

        @JvmStatic
        @AfterClass
        fun stopBroker() {
            broker.close()
            resetSdk()
        }
    }

    @Test
    fun exampleAppStartsTheSdkAndConnectsTheInAppChannel() {
        val core = CoreInternal.sharedInstance()
        assertTrue(core.isInitialized)
        assertTrue(core.moduleIAM.isEnabled)
        // The in-app topic is built from "A" followed by the device id.
        val topic = "IN_APP/$PRODUCT_ID/A${core.deviceID}"
        waitUntil { topic in broker.subscribedTopics }
        val lines = ShadowLog.getLogsForTag("Intrack").map { it.msg }
        // The connection line is logged under the tag "Intrack" and names the local broker on port
        // 1883.
        assertTrue(lines.any { it.startsWith("[MqttController] in-app channel connected to tcp://localhost:1883") })
        // The device id is kept in preferences under DEVICE_ID.
        assertEquals(core.deviceID, core.config_.sharedPref.getPreference("DEVICE_ID"))
    }
}
