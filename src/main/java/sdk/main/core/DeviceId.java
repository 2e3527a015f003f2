/*
 * Resolves the device id once, at construction. A Config id is used as given and never stored;
 * otherwise the stored random UUID is reused, so the id stays the same across launches.
 */
package sdk.main.core;

import java.util.UUID;

/**
 * The device id: the one the Config gives, else one generated once and kept in storage.
 */
class DeviceId {
    private static final String PREFERENCE_KEY = "DEVICE_ID";
    private final String id;
    private final boolean temporaryIdMode;

    DeviceId(Config config, SharedPref store) {
        // Only recorded here; the id is chosen the same way in either mode.
        temporaryIdMode = config.enableTemporaryDeviceIdMode;
        if (config.deviceID != null) {
            id = config.deviceID;
        } else {
            String stored = store.getPreference(PREFERENCE_KEY);
            if (stored == null) {
                stored = UUID.randomUUID().toString();
                store.setPreference(PREFERENCE_KEY, stored);
            }
            id = stored;
        }
    }

    String getId() {
        return id;
    }

    boolean temporaryIdModeEnabled() {
        return temporaryIdMode;
    }
}
