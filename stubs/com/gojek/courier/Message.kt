// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.courier

sealed class Message {
    class Bytes(val value: ByteArray) : Message()
}
