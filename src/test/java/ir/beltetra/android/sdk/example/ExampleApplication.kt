/*
 * Starts the SDK when the application is created, with in-app messaging on, MQTT aimed at
 * localhost and logging on. It sends every SDK log line and every in-app callback to standard
 * output with an "[example]" prefix. StartTest runs under this class as its application, so its
 * broker has to be listening before Robolectric calls onCreate.
 */
package ir.beltetra.android.sdk.example

import android.app.Application
import ir.beltetra.android.sdk.InTrackConfig
import ir.beltetra.android.sdk.InTrackInAppListener
import ir.beltetra.android.sdk.InTrackLogListener
import sdk.main.core.CoreInternal
import sdk.main.core.InAppMessageData
import sdk.main.core.InAppMessageListener
import sdk.main.core.MqttConfig

/**
 * The example app: starts the SDK with in-app messaging on and the broker on this machine, and
 * prints what the SDK reports.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Every field is set on the config before it is passed to init at the end of onCreate.
        val config = InTrackConfig()
        config.context = this
        config.application = this
        config.appKey = "AQID"
        config.enableInAppMessaging = true
        config.mqttConfig = MqttConfig().apply { host = "localhost" }
        config.loggingEnabled = true
        config.logCallback = object : InTrackLogListener {
            // The level argument is ignored, so every line is printed whatever its level.
            override fun onLog(message: String, level: Int) = println("[example] $message")
        }
        config.inAppListner = object : InTrackInAppListener {
            override fun onMessageTrigger(inAppMessageData: InAppMessageData) = println("[example] shown: ${inAppMessageData.title}")
            override fun onMessageClick(inAppMessageData: InAppMessageData) = println("[example] clicked: ${inAppMessageData.action}")
            override fun onMessageDismiss(inAppMessageData: InAppMessageData) = println("[example] dismissed: ${inAppMessageData.title}")
            override fun onError(errorDisplayReason: InAppMessageListener.ErrorMessageReason, reasonDetail: String?) =
                println("[example] error: $errorDisplayReason $reasonDetail")
        }
        // This is the only init call here; the tests read its result back through
        // CoreInternal.sharedInstance().
        CoreInternal.sharedInstance().init(config)
    }
}
