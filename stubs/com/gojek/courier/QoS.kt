// Stand-in for the com.gojek MQTT client library, which no registry serves: only the members the SDK calls, handing on to Eclipse Paho.
package com.gojek.courier

enum class QoS(val value: Int) {
    ZERO(0),
    ONE(1),
    TWO(2),
}
