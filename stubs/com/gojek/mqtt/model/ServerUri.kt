// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.model

class ServerUri(val host: String, val port: Int, val scheme: String) {
    override fun toString() = "$scheme://$host:$port"
}
