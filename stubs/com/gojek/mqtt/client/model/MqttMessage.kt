// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client.model

import com.gojek.courier.Message

class MqttMessage(val topic: String, val message: Message)
