package sdk.main.core

import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri

internal fun setHostValueBaseOnFlavorName(): String? {
    return if (BuildConfig.FLAVOR == "Intrack") {
        "mq-primary.example"
    } else {
        "mq-secondary.example"
    }
}

internal fun MqttConfig?.mqttConnectOptions(
    clientId: String,
): MqttConnectOptions {
    val config = this ?: MqttConfig()
    // An empty host counts as unset, so the flavor's default host is used.
    val host = if (config.host.isNullOrEmpty()) {
        setHostValueBaseOnFlavorName()
    } else {
        config.host
    } ?: ""
    return MqttConnectOptions.Builder()
        .serverUris(
            listOf(
                ServerUri(
                    host,
                    config.port,
                    if (config.port == 8883) "ssl" else "tcp"
                ),
            ),
        )
        .clientId(clientId)
        .userName(config.username)
        .password(config.password)
        .cleanSession(false)
        .keepAlive(
            KeepAlive(30)
        )
        .build()
}
