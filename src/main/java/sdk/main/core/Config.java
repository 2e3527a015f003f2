package sdk.main.core;

import android.app.Application;
import android.content.Context;

import sdk.main.core.inappmessaging.FontFamily;

/**
 * Everything CoreInternal.init needs. appKey is the product key in base64.
 */
public class Config {
    public Context context;
    /**
     * When null, init registers no activity lifecycle callbacks, so no module ever receives
     * activity hooks.
     */
    public Application application;
    public String appKey;
    /**
     * When null, a generated id is kept in storage and reused.
     */
    public String deviceID;
    public boolean enableTemporaryDeviceIdMode = false;
    public boolean enableInAppMessaging = false;
    public boolean inAppMessagingActivityAndFragmentAutoTracking = true;
    public boolean autoTrackingUseShortName = false;
    public InAppMessageListener inAppListner;
    public InAppMessageTheme inAppMessageDefaultTheme =
            new InAppMessageTheme("#212121", "#424242", "#FFFFFF", "#FFFFFF", "#1565C0", FontFamily.Default);
    /**
     * Set by CoreInternal.init.
     */
    SharedPref sharedPref;
    /**
     * Storage limit in KB for the SDK's preference files; 0 means none.
     */
    public int sdkLocalStorageMaxFileSize = 0;
    /**
     * MqttController.initIAM builds the in-app channel's connect options from this, with a client
     * id made of product and device id.
     */
    public MqttConfig mqttConfig;
    public boolean loggingEnabled = false;
    public LogCallback logCallback;
}
