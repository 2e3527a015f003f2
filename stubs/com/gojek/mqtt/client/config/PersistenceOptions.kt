// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.mqtt.client.config

sealed class PersistenceOptions {
    /**
     * Paho keeps in-flight messages in files when isPersistenceEnabled, else in memory.
     */
    class PahoPersistenceOptions(val bufferCapacity: Int, val isPersistenceEnabled: Boolean) : PersistenceOptions()
}
