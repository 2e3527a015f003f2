// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client.factory

import android.content.Context
import com.gojek.mqtt.client.MqttClient
import com.gojek.mqtt.client.config.v3.MqttV3Configuration

object MqttClientFactory {
    fun create(context: Context, mqttConfiguration: MqttV3Configuration): MqttClient =
        PahoMqttClient(context, mqttConfiguration)
}
