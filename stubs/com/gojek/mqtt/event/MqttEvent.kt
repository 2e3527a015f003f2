// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.event

sealed class MqttEvent {
    class MqttConnectSuccessEvent(val serverUri: String) : MqttEvent()
    class MqttConnectFailureEvent(val exception: Throwable?) : MqttEvent()
    class MqttConnectionLostEvent(val exception: Throwable?) : MqttEvent()
}
