package sdk.main.core

import android.app.Application
import android.os.Looper
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptSubscribeMessage
import ir.beltetra.android.sdk.InTrackConfig
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * An MQTT broker on this machine, on the port MqttConfig defaults to.
 */
internal class TestBroker : AutoCloseable {
    /**
     * Port 1883 must stay what MqttConfig defaults to, because testConfig sets only the host.
     */
    private val server = Server()
    /**
     * Broker threads add to this while the test thread reads it, hence a concurrent set.
     */
    val subscribedTopics = CopyOnWriteArraySet<String>()

    init {
        val props = Properties().apply {
            put("host", "127.0.0.1"); put("port", "1883"); put("allow_anonymous", "true")
            put("persistence_enabled", "false"); put("telemetry_enabled", "false"); put("netty.epoll", "false")
        }
        server.startServer(MemoryConfig(props), listOf(object : AbstractInterceptHandler() {
            override fun getID() = "test"
            override fun onSessionLoopError(error: Throwable?) = Unit
            // Records each topic filter so a test can wait for the SDK to subscribe before
            // publishing. Otherwise a non-retained message would reach no one.
            override fun onSubscribe(msg: InterceptSubscribeMessage) {
                subscribedTopics.add(msg.topicFilter)
            }
        }))
    }

    fun publish(topic: String, payload: String) {
        // A new client id for every publish, since the broker drops an existing connection when a
        // client connects again under the same id.
        MqttClient("tcp://127.0.0.1:1883", "publisher-" + UUID.randomUUID(), MemoryPersistence()).run {
            connect()
            // QoS 1 and not retained: only clients subscribed at this moment get it.
            publish(topic, payload.toByteArray(), 1, false)
            disconnect()
            close()
        }
    }

    /**
     * Disconnects the SDK's in-app channel first, so it does not reconnect to a later broker.
     */
    override fun close() {
        // Disconnecting before the broker stops.
        MqttController.onActivityPaused()
        server.stopServer()
    }
}

internal const val DEVICE_ID = "device-1"

/** "AQID" is the bytes 1, 2, 3: product id 0x010203. */
internal const val PRODUCT_ID = 66051L

internal fun testConfig(app: Application = RuntimeEnvironment.getApplication()) = InTrackConfig().apply {
    context = app
    application = app
    appKey = "AQID"
    deviceID = DEVICE_ID
    enableInAppMessaging = true
    // Only the host is set, so the SDK connects to the TestBroker on its default port.
    mqttConfig = MqttConfig().apply { host = "localhost" }
    loggingEnabled = true
}

/**
 * An in-app message as the backend sends it; id null leaves the id out.
 */
internal fun messageJson(id: String?, extra: String = "", endDate: String = "2100-01-01T00:00:00Z") =
    """{${id?.let { "\"id\":\"$it\"," } ?: ""}"title":"title $id","showCount":1,"endDate":"$endDate"$extra}"""

/**
 * Only lines logged under the tag "Intrack" are returned.
 */
internal fun logLines(): List<String> = ShadowLog.getLogsForTag("Intrack").map { it.msg }

/**
 * Drops the started SDK so the next test starts it anew.
 */
internal fun resetSdk() {
    CoreInternal.sharedInstance = null
}

/**
 * Runs the main looper until condition holds.
 */
internal fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // A wall-clock timeout, since background MQTT threads do not follow the looper's clock.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The SDK's main-looper tasks run only when idled, so each round idles first. The
        // condition is checked at least once, even with a zero timeout.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException once the time is up.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Lets background threads progress between rounds.
        Thread.sleep(20)
    }
}

/**
 * The app's in-app listener: keeps the titles of the messages shown and what else it heard.
 */
internal class RecordingListener(private val shown: MutableList<String?>) : ir.beltetra.android.sdk.InTrackInAppListener {
    /**
     * Other callbacks in the order heard. A click records the action, not the title.
     */
    val heard = mutableListOf<String>()
    override fun onMessageTrigger(inAppMessageData: InAppMessageData) {
        shown.add(inAppMessageData.title)
    }
    override fun onMessageClick(inAppMessageData: InAppMessageData) {
        heard.add("click ${inAppMessageData.action}")
    }
    override fun onMessageDismiss(inAppMessageData: InAppMessageData) {
        heard.add("dismiss ${inAppMessageData.title}")
    }
    override fun onError(errorDisplayReason: InAppMessageListener.ErrorMessageReason, reasonDetail: String?) {
        heard.add("error $errorDisplayReason")
    }
}
