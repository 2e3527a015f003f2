/*
 * Turns an optional MqttConfig into MQTT connection options for one client, falling back to a
 * broker host chosen by build flavor.
 */
package sdk.main.core

import com.gojek.mqtt.model.KeepAlive
import com.gojek.mqtt.model.MqttConnectOptions
import com.gojek.mqtt.model.ServerUri
import ir.beltetra.android.sdk.BuildConfig

internal fun setHostValueBaseOnFlavorName(): String? {
    // Only the exact flavor name "Intrack" selects the primary host; any other flavor gets the
    // secondary one.
    return if (BuildConfig.FLAVOR == "Intrack") {
        "mq-primary.example"
    } else {
        "mq-secondary.example"
    }
}

internal fun MqttConfig?.mqttConnectOptions(
    clientId: String,
): MqttConnectOptions {
    // A null receiver means defaults: the flavor host, port 1883 and no credentials.
    val config = this ?: MqttConfig()
    // A null or empty host falls back to the flavor host, so a blank string never reaches the
    // broker URI.
    val host = if (config.host.isNullOrEmpty()) {
        setHostValueBaseOnFlavorName()
    } else {
        config.host
    } ?: ""
    // The scheme is "ssl" only for port 8883, so the default 1883 connects over "tcp".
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

/**
 * The broker in-app messaging connects to; the host defaults to the flavor's broker.
 */
class MqttConfig {
    var host: String? = setHostValueBaseOnFlavorName()
    var port: Int = 1883
    var username: String? = null
    var password: String? = null
}
