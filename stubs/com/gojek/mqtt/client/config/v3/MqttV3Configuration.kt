// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client.config.v3

import com.gojek.mqtt.auth.Authenticator
import com.gojek.mqtt.client.config.PersistenceOptions
import com.gojek.mqtt.event.EventHandler
import com.gojek.mqtt.pingsender.MqttPingSender

class MqttV3Configuration(
    val logger: MqttAndroidLogger,
    val authenticator: Authenticator,
    val eventHandler: EventHandler,
    val pingSender: MqttPingSender,
    val mqttInterceptorList: List<Any>,
    val persistenceOptions: PersistenceOptions,
)
