// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client

import com.gojek.courier.QoS
import com.gojek.mqtt.client.listener.MessageListener
import com.gojek.mqtt.model.MqttConnectOptions

/**
 * Connects in the background; subscriptions made before the connection is up are made once it is.
 */
interface MqttClient {
    fun connect(connectOptions: MqttConnectOptions)
    fun disconnect()
    fun subscribe(vararg topics: Pair<String, QoS>)
    fun unsubscribe(vararg topics: String)
    fun addMessageListener(topic: String, listener: MessageListener)
}
