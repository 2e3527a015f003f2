/*
 * Keeps one MQTT client per process for in-app messages. init stores the context, and initIAM must
 * follow for anything to happen: it builds the client, connects, and subscribes to the topic for
 * the current user or device. updateUserId and updateDeviceId later move that single subscription,
 * while activity resume and pause reconnect and disconnect with the options saved by initIAM.
 * Before initIAM, the update, resume and pause calls do nothing.
 */
package sdk.main.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttAndroidLogger
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.factory.MqttClientFactory
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory

/**
 * The in-app messaging channel: subscribed to IN_APP/<productID>/<targetID>, it hands every
 * payload to ModuleIAM.updateMessages on the main thread. Connected while the app is in front.
 */
internal object MqttController {
    private var context: Context? = null
    private var client: MqttClient? = null
    private var connectOptions: MqttConnectOptions? = null
    /**
     * The one topic currently subscribed, or null; subscribe compares against it to skip repeats
     * and to know what to unsubscribe.
     */
    private var topic: String? = null
    /**
     * Lazy, so the Handler is made only when the first message arrives.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val core: CoreInternal
        get() = CoreInternal.sharedInstance()

    private val messageListener = object : MessageListener {
        override fun onMessageReceived(mqttMessage: MqttMessage) {
            val payload = String((mqttMessage.message as Message.Bytes).value, Charsets.UTF_8)
            core.L.d("[MqttController] in-app messages arrived on ${mqttMessage.topic}")
            // updateMessages is posted to the main looper rather than run on the thread that
            // delivers the message.
            mainHandler.post { core.moduleIAM.updateMessages(payload) }
        }
    }

    private val eventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
            // Only connect success, connect failure and connection loss are logged; every other
            // event is ignored.
            when (mqttEvent) {
                is MqttEvent.MqttConnectSuccessEvent -> core.L.sendLog("[MqttController] in-app channel connected to ${mqttEvent.serverUri}")
                is MqttEvent.MqttConnectFailureEvent -> core.L.e("[MqttController] in-app channel failed to connect: ${mqttEvent.exception?.message}")
                is MqttEvent.MqttConnectionLostEvent -> core.L.w("[MqttController] in-app channel lost: ${mqttEvent.exception?.message}")
            }
        }
    }

    fun init(context: Context) {
        this.context = context
    }

    fun initIAM() {
        // Does nothing until init has supplied a context.
        val context = context ?: return
        val productId = productId(core.config.appKey)
        // The client id joins product id and device id, so product id 511 gives ANDROID_IAM_511_
        // followed by the device id.
        val options = core.config.mqttConfig.mqttConnectOptions("ANDROID_IAM_${productId}_${core.deviceID}")
        // A new start gets a new channel.
        client?.disconnect()
        // Cleared so that the subscribe below neither skips the topic as already subscribed nor
        // tries to unsubscribe it on the new client.
        topic = null
        val mqttClient = MqttClientFactory.create(
            context,
            MqttV3Configuration(
                logger = MqttAndroidLogger,
                authenticator = object : Authenticator {
                    // Passes the connect options through unchanged.
                    override fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean) = connectOptions
                },
                eventHandler = eventHandler,
                pingSender = WorkPingSenderFactory.createMqttPingSender(context, WorkManagerPingSenderConfig(100)),
                mqttInterceptorList = emptyList(),
                persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false),
            ),
        )
        client = mqttClient
        connectOptions = options
        core.L.i("[MqttController] connecting the in-app channel to ${options.serverUris}")
        mqttClient.connect(options)
        subscribe(topicFor(productId, core.userId, core.deviceID))
    }

    fun updateUserId(userId: String?) {
        // Before initIAM there is no client and the id change is not applied; a later initIAM
        // reads the current ids itself.
        if (client == null) return
        subscribe(topicFor(productId(core.config.appKey), userId, core.deviceID))
    }

    fun updateDeviceId(deviceId: String?) {
        if (client == null) return
        subscribe(topicFor(productId(core.config.appKey), core.userId, deviceId))
    }

    fun onActivityResume() {
        // Reconnects with the options saved by initIAM; nothing happens before that.
        connectOptions?.let { client?.connect(it) }
    }

    fun onActivityPaused() {
        client?.disconnect()
    }

    /**
     * Moves the subscription to newTopic.
     */
    private fun subscribe(newTopic: String) {
        val mqttClient = client ?: return
        // Repeating the current topic is a no-op, so a call with unchanged ids does not subscribe
        // again.
        if (newTopic == topic) return
        // The old topic is left first, so at most one topic is subscribed at a time.
        topic?.let { mqttClient.unsubscribe(it) }
        topic = newTopic
        mqttClient.addMessageListener(newTopic, messageListener)
        mqttClient.subscribe(newTopic to QoS.ONE)
        core.L.i("[MqttController] subscribed to $newTopic")
    }

    /**
     * The decoded app key read as a big-endian number; the in-app channel and PushAmpWorker both
     * use it. Each byte is masked with 0xff so negative bytes add their unsigned value. For
     * example, bytes 0x01 0xFF give (1 shl 8) + 255 = 511. Past 8 bytes, the earliest bytes are
     * shifted out of the Long.
     */
    fun productId(appKey: String?): Long =
        Base64.decode(appKey, Base64.DEFAULT).fold(0L) { id, byte -> (id shl 8) + (byte.toInt() and 0xff) }

    /**
     * A set userId wins: product 511 and user 42 give IN_APP/511/U42. With a null userId, the
     * device id follows A instead.
     */
    private fun topicFor(productId: Long, userId: String?, deviceId: String?) =
        "IN_APP/$productId/" + (if (userId != null) "U$userId" else "A$deviceId")
}
