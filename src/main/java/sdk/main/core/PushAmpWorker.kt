/*
 * Runs as a WorkManager job that fetches pending inbox messages over MQTT and either shows them as
 * notifications or caches them for later. doWork starts a background thread and returns success at
 * once. That thread first offers one cached message to displayMessage, then connects, subscribes
 * to the device's inbox topic and listens for 180 seconds before disconnecting. A local
 * messageDisplayedInThisSession flag is shared by the cached path and the listener, so each run
 * shows at most one notification. Any message that arrives after that, or during an hour that
 * isInDND rejects, goes to SharedPref with an expiry date.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.work.Worker
import androidx.work.WorkerParameters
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
import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import com.gojek.mqtt.pingsender.MqttPingSender
import com.gojek.workmanager.pingsender.WorkManagerPingSenderConfig
import com.gojek.workmanager.pingsender.WorkPingSenderFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Both constructor arguments are forced non-null with !!, so a null context or parameters object
 * throws before the worker exists.
 */
class PushAmpWorker(context: Context?, workerParams: WorkerParameters?) : Worker(context!!, workerParams!!) {

    private lateinit var mqttClient: MqttClient

    /**
     * Keep-alive pings for the MQTT connection are scheduled through WorkManager rather than an
     * in-process timer.
     */
    private val pingSender: MqttPingSender = WorkPingSenderFactory.createMqttPingSender(
        applicationContext, WorkManagerPingSenderConfig(100)
    )

    private lateinit var workerThread: Thread

    /**
     * This is how long the thread keeps the connection open before it disconnects.
     */
    val ttl: Duration = 180.toDuration(DurationUnit.SECONDS)

    var threadIsRunning: Boolean = false

    /**
     * Every connection event is ignored.
     */
    private val eventHandler: EventHandler = object : EventHandler {
        override fun onEvent(mqttEvent: MqttEvent) {
        }
    }

    /**
     * Returns true when the current hour is outside the range dndFrom+1 inclusive to dndTo
     * exclusive, and false inside it. Example: from 8, to 22, hour 10 gives 9 <= 10 < 22, so it
     * returns false and displayMessage shows the message; hour 23 returns true and the message is
     * cached. A missing or non-Int config value throws, which also yields true.
     */
    private fun isInDND(): Boolean {

        return try {
            val dndFrom = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDFrom") as Int
            val dndTo = CoreInternal.sharedInstance().moduleDynamicConfig.getValue("pushAmpDDTo") as Int
            val hourOfDay: Int = Calendar.getInstance()[Calendar.HOUR_OF_DAY]

            val isInDND: Boolean = (dndFrom + 1) <= hourOfDay && hourOfDay < dndTo
            // The logged "DND APPLIED?" value is the negation of the range test, which is the same
            // value that is returned.
            CoreInternal.sharedInstance()?.L?.d("[PUSH_AMP] DnD from $dndFrom, DnDTo  $dndTo, hourOfDay $hourOfDay, DND APPLIED? ${!isInDND}")
            !isInDND
        } catch (e: Exception) {
            true
        }

    }

    /**
     * Returns true only when a notification was handed to CoreProxy. Otherwise it stores the
     * message and returns false, so the caller's session flag stays unchanged.
     */
    internal fun displayMessage( data: MutableMap<String, String>,
                                 ttl: Any?, messageDisplayedInThisSession: Boolean,
                                 app: Context): Boolean {
        if (!messageDisplayedInThisSession && !isInDND()) {
            // Icon
            var iconId = app.applicationInfo.icon
            // Meta-data can override the small icon. If the lookup fails, or metaData is null and
            // getInt throws, the application icon is kept.
            try {
                val ai: ApplicationInfo = app.packageManager.getApplicationInfo(
                    app.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle: Bundle = ai.metaData
                iconId = bundle.getInt(PushHandler.DEFAULT_PUSH_ICON_META, app.applicationInfo.icon)
            } catch (e: Exception) {
            }

            // Channels
            var channel: String? = SharedPref.getLatestPushChannel(app)
            // With no saved channel, the fixed marketing channel name is used.
            if (channel == null) {
                channel = "INT_TMP_MARKETING_AMPLIFIER"
            }
            return CoreProxy.displayMessage(app, data, channel, iconId, null)
        } else {
            // Save message for later use

            // Date
            val expDate: Calendar = Calendar.getInstance()
            expDate.time = Date()
            // Gson decodes JSON numbers in an untyped map as Double, so the ttl from the payload
            // is cast that way. For example, 3600.0 makes the message expire one hour from now. A
            // non-Double ttl throws here and falls back to the 28-day default.
            try {
                if (ttl == null) {
                    expDate.add(Calendar.DATE, 28) // days...
                } else {
                    expDate.add(Calendar.SECOND, (ttl as Double).toInt())
                }
            } catch (ignored: Exception) {
                expDate.add(Calendar.DATE, 28) // days...
            }
            // Without an "id" entry no cache object is built, and null is passed on to SharedPref.
            val cachedMsg: PushAmpCacheMessage? = data["id"]?.let {
                PushAmpCacheMessage(
                    it, false, expDate.time, data
                )
            }
            SharedPref.addCachedPushMessage(cachedMsg, app, false)
            return false
        }
    }

    override fun doWork(): Result {
        val app = applicationContext
        var messageDisplayedInThisSession = false

        CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER is starting")

        workerThread = Thread {

            try {
                CoreInternal.sharedInstance().L.d("[PUSH_AMP] WORKER check with backend")
                // Are there are cached message to display??
                val cachedMessage = SharedPref.getACachedPushMessage(app)
                if (cachedMessage != null) {
                    cachedMessage.data?.let {
                        messageDisplayedInThisSession = displayMessage(
                            it,
                            null,
                            messageDisplayedInThisSession,
                            app
                        )
                    }
                    // A shown message is kept as shown, so later runs do not show it again.
                    if (messageDisplayedInThisSession) SharedPref.addCachedPushMessage(cachedMessage.copy(showed = true), app, true)
                }

                val userID = CoreInternal.sharedInstance()?.userId
                val deviceId = CoreInternal.sharedInstance()?.deviceID
                val mqttConfig = MqttConfig()
                // The user id takes precedence over the device id. For example, userId 42 gives
                // "U42" and the topic "IN_BOX/<productID>/U42". Inside the deviceId check below,
                // targetID is never null.
                val targetID = when {
                    userID != null -> {
                        "U$userID"
                    }
                    deviceId != null -> {
                        "A$deviceId"
                    }
                    else -> {
                        null
                    }
                }
                val applicationKey = CoreInternal.sharedInstance()?.config?.appKey
                val productID = MqttController.productId(applicationKey)

                // Without an app key or device id, nothing connects, and the thread ends after the
                // cached-message step.
                if (applicationKey != null && deviceId != null) {
                    val deviceIdentifier = "ANDROID_" + productID + "_" + deviceId

                    val topic = "IN_BOX/" + productID + "/" + targetID

                    val mqttConfiguration = MqttV3Configuration(
                        logger = MqttAndroidLogger,
                        authenticator = object : Authenticator {
                            // Every authentication request, forced or not, sets the same username
                            // and password from MqttConfig.
                            override fun authenticate(
                                connectOptions: MqttConnectOptions,
                                forceRefresh: Boolean
                            ): MqttConnectOptions {
                                return connectOptions.newBuilder()
                                    .userName(mqttConfig.username)
                                    .password(mqttConfig.password)
                                    .build()
                            }
                        },
                        eventHandler = eventHandler,
                        pingSender = pingSender,
                        mqttInterceptorList = emptyList(),
                        persistenceOptions = PersistenceOptions.PahoPersistenceOptions(100, false)
                    )
                    mqttClient = MqttClientFactory.create(app, mqttConfiguration)
                    val mqttConnectionOption =
                        MqttConnectOptions.Builder().serverUris(
                            listOf(
                                ServerUri(
                                    host = mqttConfig.host ?: "",
                                    port = mqttConfig.port,
                                    scheme = if (mqttConfig.port == 8883) "ssl" else "tcp"
                                )
                            )
                        )
                            .clientId(deviceIdentifier)
                            .userName(mqttConfig.username)
                            .password(mqttConfig.password)
                            .cleanSession(false) // set it to false so offline message will still be received
                            .keepAlive(KeepAlive(30))
                            .build()
                    mqttClient.connect(mqttConnectionOption)

                    CoreInternal.sharedInstance()?.L?.i("[PUSH_AMP] Worker subscribe  TOPIC: $topic with deviceId $deviceIdentifier")

                    // QoS 2 together with a persistent session (cleanSession false) lets the
                    // broker hold messages for this client id between runs.
                    mqttClient.subscribe(topic to QoS.TWO)
                    mqttClient.addMessageListener(
                        topic,
                        object : MessageListener {
                            // Payloads are expected to be byte messages holding JSON with a "data"
                            // string map and an optional "time_to_live". A missing "data" entry, a
                            // non-map value or a non-byte message throws and is only logged.
                            override fun onMessageReceived(mqttMessage: MqttMessage) {
                                try {
                                    val payload =
                                        String((mqttMessage.message as Message.Bytes).value, Charsets.UTF_8)

                                    val type =
                                        object : TypeToken<Map<String?, Any?>?>() {}.type
                                    val map: Map<String, Any> = Gson().fromJson(payload, type)
                                    val data = map["data"] as MutableMap<String, String>
                                    val ttl = map["time_to_live"]

                                    CoreInternal.sharedInstance().L.d("[PUSH_AMP] received an inbox message with payload: $payload")
                                    // Messages without an id are dropped without being displayed
                                    // or cached.
                                    if (data["id"] == null) return
                                    // A cached message does not undo an earlier display in
                                    // this session.
                                    messageDisplayedInThisSession = displayMessage(
                                        data,
                                        ttl,
                                        messageDisplayedInThisSession,
                                        app
                                    ) || messageDisplayedInThisSession
                                    CoreInternal.sharedInstance().L.sendLog("[PUSH_AMP] displayed a message ($messageDisplayedInThisSession) with id: ${data["id"]}")
                                } catch (ex: Exception) {
                                    CoreInternal.sharedInstance().L.e("[PUSH_AMP] parsing message failed: " + ex.message.toString())
                                }
                            }
                        }
                    )
                    // The connection lasts ttl, then is closed so runs do not pile up clients.
                    Thread.sleep(ttl.inWholeMilliseconds)
                    // This disconnect is reached only when every earlier step succeeded. An
                    // exception skips it and goes to the outer catch.
                    mqttClient.disconnect()
                }
            } catch (ex: Exception) {
                CoreInternal.sharedInstance().L.e("[PUSH_AMP] the whole things goes wrong" + ex.message.toString())
            }
        }
        // The connect, subscribe and sleep steps all run on this thread, so doWork itself does not
        // block.
        workerThread.start()
        // The flag is set right after start() and is not reset anywhere in this class.
        threadIsRunning = true
        CoreInternal.sharedInstance().L.i("[PUSH_AMP] WORKER Thread started ${workerThread.id}")

        // Success is reported while the thread may still be connected and waiting.
        return Result.success()
    }
}
