// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.pingsender

/**
 * Sends the keep-alive pings of a connection; Paho drives it.
 */
interface MqttPingSender : org.eclipse.paho.client.mqttv3.MqttPingSender
