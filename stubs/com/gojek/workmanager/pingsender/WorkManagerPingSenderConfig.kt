// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.workmanager.pingsender

class WorkManagerPingSenderConfig(val timeoutSeconds: Long)
