// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.model

class MqttConnectOptions private constructor(builder: Builder) {
    val serverUris: List<ServerUri> = builder.serverUris
    val clientId: String = builder.clientId
    val username: String? = builder.username
    val password: String? = builder.password
    val cleanSession: Boolean = builder.cleanSession
    val keepAlive: KeepAlive = builder.keepAlive

    fun newBuilder() = Builder(this)

    class Builder() {
        internal var serverUris: List<ServerUri> = emptyList()
        internal var clientId = ""
        internal var username: String? = null
        internal var password: String? = null
        internal var cleanSession = true
        internal var keepAlive = KeepAlive(60)

        internal constructor(options: MqttConnectOptions) : this() {
            serverUris = options.serverUris
            clientId = options.clientId
            username = options.username
            password = options.password
            cleanSession = options.cleanSession
            keepAlive = options.keepAlive
        }

        fun serverUris(serverUris: List<ServerUri>) = apply { this.serverUris = serverUris }
        fun clientId(clientId: String) = apply { this.clientId = clientId }
        fun userName(username: String?) = apply { this.username = username }
        fun password(password: String?) = apply { this.password = password }
        fun cleanSession(cleanSession: Boolean) = apply { this.cleanSession = cleanSession }
        fun keepAlive(keepAlive: KeepAlive) = apply { this.keepAlive = keepAlive }

        fun build(): MqttConnectOptions {
            require(serverUris.isNotEmpty()) { "a server uri is needed" }
            return MqttConnectOptions(this)
        }
    }
}
