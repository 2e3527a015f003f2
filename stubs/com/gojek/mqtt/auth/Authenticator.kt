// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.auth

import com.gojek.mqtt.model.MqttConnectOptions

/**
 * Gives the options a connection is made with, e.g. with credentials added.
 */
interface Authenticator {
    fun authenticate(connectOptions: MqttConnectOptions, forceRefresh: Boolean): MqttConnectOptions
}
