// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.workmanager.pingsender

import android.content.Context
import com.gojek.mqtt.pingsender.MqttPingSender
import org.eclipse.paho.client.mqttv3.TimerPingSender

/**
 * Pings on Paho's timer.
 */
object WorkPingSenderFactory {
    fun createMqttPingSender(context: Context, config: WorkManagerPingSenderConfig): MqttPingSender =
        TimerMqttPingSender(TimerPingSender())

    private class TimerMqttPingSender(timer: TimerPingSender) :
        MqttPingSender, org.eclipse.paho.client.mqttv3.MqttPingSender by timer
}
