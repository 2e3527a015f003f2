// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.courier.Message
import com.gojek.courier.QoS
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.client.config.v3.MqttV3Configuration
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.client.model.MqttMessage
import com.gojek.mqtt.event.MqttEvent
import com.gojek.mqtt.model.MqttConnectOptions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClientPersistence
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import org.eclipse.paho.client.mqttv3.MqttConnectOptions as PahoConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage as PahoMessage

/**
 * MqttClient on Paho's async client. Subscriptions are kept and made again on every (re)connect.
 */
internal class PahoMqttClient(
    private val context: Context,
    private val configuration: MqttV3Configuration,
) : MqttClient {
    private val tag = "PahoMqttClient"
    private var client: MqttAsyncClient? = null
    private val subscriptions = ConcurrentHashMap<String, QoS>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<MessageListener>>()

    private val callback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectSuccessEvent(serverURI))
            subscriptions.forEach { (topic, qos) -> pahoSubscribe(topic, qos) }
        }

        override fun connectionLost(cause: Throwable?) {
            configuration.eventHandler.onEvent(MqttEvent.MqttConnectionLostEvent(cause))
        }

        override fun messageArrived(topic: String, message: PahoMessage) {
            val mqttMessage = MqttMessage(topic, Message.Bytes(message.payload))
            listeners[topic]?.forEach { it.onMessageReceived(mqttMessage) }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
    }

    @Synchronized
    override fun connect(connectOptions: MqttConnectOptions) {
        val options = configuration.authenticator.authenticate(connectOptions, false)
        val uris = options.serverUris.map { it.toString() }
        try {
            val paho = client ?: MqttAsyncClient(uris.first(), options.clientId, persistence(), configuration.pingSender)
                .also { it.setCallback(callback); client = it }
            if (paho.isConnected) return
            val pahoOptions = PahoConnectOptions().apply {
                serverURIs = uris.toTypedArray()
                isCleanSession = options.cleanSession
                keepAliveInterval = options.keepAlive.timeSeconds
                isAutomaticReconnect = true
                options.username?.let { userName = it }
                options.password?.let { password = it.toCharArray() }
            }
            paho.connect(pahoOptions, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) = Unit

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    configuration.logger.e(tag, "connecting to $uris failed", exception)
                    configuration.eventHandler.onEvent(MqttEvent.MqttConnectFailureEvent(exception))
                }
            })
        } catch (e: MqttException) {
            configuration.logger.e(tag, "connect: ${e.message}", e)
        }
    }

    @Synchronized
    override fun disconnect() {
        try {
            client?.takeIf { it.isConnected }?.disconnect()
        } catch (e: MqttException) {
            configuration.logger.e(tag, "disconnect: ${e.message}", e)
        }
    }

    override fun subscribe(vararg topics: Pair<String, QoS>) {
        topics.forEach { (topic, qos) ->
            subscriptions[topic] = qos
            pahoSubscribe(topic, qos)
        }
    }

    override fun unsubscribe(vararg topics: String) {
        topics.forEach { topic ->
            subscriptions.remove(topic)
            try {
                client?.takeIf { it.isConnected }?.unsubscribe(topic)
            } catch (e: MqttException) {
                configuration.logger.e(tag, "unsubscribe $topic: ${e.message}", e)
            }
        }
    }

    override fun addMessageListener(topic: String, listener: MessageListener) {
        listeners.getOrPut(topic) { CopyOnWriteArrayList() }.add(listener)
    }

    private fun pahoSubscribe(topic: String, qos: QoS) {
        try {
            client?.takeIf { it.isConnected }?.let {
                it.subscribe(topic, qos.value)
                configuration.logger.d(tag, "subscribed to $topic")
            }
        } catch (e: MqttException) {
            configuration.logger.e(tag, "subscribe $topic: ${e.message}", e)
        }
    }

    private fun persistence(): MqttClientPersistence {
        val options = configuration.persistenceOptions as PersistenceOptions.PahoPersistenceOptions
        return if (options.isPersistenceEnabled) MqttDefaultFilePersistence(context.filesDir.absolutePath)
        else MemoryPersistence()
    }
}
