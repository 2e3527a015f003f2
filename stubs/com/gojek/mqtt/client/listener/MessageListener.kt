// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client.listener

import com.gojek.mqtt.client.model.MqttMessage

interface MessageListener {
    fun onMessageReceived(mqttMessage: MqttMessage)
}
