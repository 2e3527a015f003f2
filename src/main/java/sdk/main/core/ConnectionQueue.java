package sdk.main.core;

/**
 * Holds what requests to the backend are made for: the device id.
 */
class ConnectionQueue {
    /**
     * Final, so this queue keeps one device id for its whole life.
     */
    private final DeviceId deviceId;

    ConnectionQueue(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    DeviceId getDeviceId() {
        return deviceId;
    }
}
