/*
 * Sets up the SDK once per process. sharedInstance hands out a single lazily created CoreInternal,
 * and init wires a Config into the logger, a SharedPref, a DeviceId inside a ConnectionQueue, and
 * the events, dynamic config and in-app messaging modules. The modules list fixes the order in
 * which every module gets initFinished and each activity callback: events, then dynamic config,
 * then in-app messaging. The getters return null before init, while setUserId and event recording
 * refuse to run until initialized is true.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point: an app fills a Config and calls sharedInstance().init(config).
 */
public class CoreInternal {
    /**
     * Preference key under which setUserId stores the id and getUserId reads it back.
     */
    private static final String USER_ID_PREFERENCE = "USER_ID";
    static CoreInternal sharedInstance;

    /**
     * Usable before init: SharedPref's static methods log through it.
     */
    ModuleLog L = new ModuleLog();
    Config config_;
    ConnectionQueue connectionQueue_;
    ModuleEvents moduleEvents;
    ModuleDynamicConfig moduleDynamicConfig;
    ModuleIAM moduleIAM;
    private final List<ModuleBase> modules = new ArrayList<>();
    private boolean initialized = false;

    /**
     * Synchronized so that two threads calling it at once cannot each create an instance.
     */
    public static synchronized CoreInternal sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CoreInternal();
        }
        return sharedInstance;
    }

    /**
     * Only the first call takes effect; later calls log a warning and return the same instance
     * without reading their Config.
     */
    public synchronized CoreInternal init(Config config) {
        if (initialized) {
            L.w("[Init] init was called before, ignoring this call");
            return this;
        }
        config_ = config;
        // Runs first so the logging switch and callback from config apply to every line logged
        // during the rest of init.
        L.init(config);
        L.sendLog("[Init] initializing the SDK");
        // The SharedPref must exist before DeviceId, which reads and may write the stored device
        // id through it.
        config.sharedPref = new SharedPref(config.context, L);
        connectionQueue_ = new ConnectionQueue(new DeviceId(config, config.sharedPref));
        moduleEvents = new ModuleEvents(this);
        moduleDynamicConfig = new ModuleDynamicConfig(this);
        moduleIAM = new ModuleIAM(this, config);
        modules.add(moduleEvents);
        modules.add(moduleDynamicConfig);
        modules.add(moduleIAM);
        // Without an Application no activity callbacks are registered, so no module gets its
        // lifecycle hooks.
        if (config.application != null) {
            config.application.registerActivityLifecycleCallbacks(new ModulesLifecycleCallbacks());
        }
        // Registers moduleIAM as a listener, so each event recorded by moduleEvents is also raised
        // to it.
        moduleEvents.addListener(moduleIAM);
        // Set before initFinished so that a module recording an event or calling setUserId from
        // initFinished passes their initialized checks.
        initialized = true;
        for (ModuleBase module : modules) {
            module.initFinished(config);
        }
        L.sendLog("[Init] the SDK is initialized with device id " + getDeviceID());
        return this;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public Config getConfig() {
        return config_;
    }

    public ModuleEvents events() {
        return moduleEvents;
    }

    public ModuleIAM iam() {
        return moduleIAM;
    }

    public String getDeviceID() {
        // Null until init has created the ConnectionQueue.
        return connectionQueue_ == null ? null : connectionQueue_.getDeviceId().getId();
    }

    public String getUserId() {
        // Null before init; afterwards it returns what SharedPref holds under USER_ID, which
        // setUserId writes.
        return config_ == null ? null : config_.sharedPref.getPreference(USER_ID_PREFERENCE);
    }

    /**
     * Keeps the id and moves in-app messaging to that user's messages.
     */
    public synchronized void setUserId(String userId) {
        if (!initialized) {
            L.e("[Init] init must be called before setUserId");
            return;
        }
        config_.sharedPref.setPreference(USER_ID_PREFERENCE, userId);
        moduleIAM.updateUserId(userId);
    }

    /**
     * Hands each activity callback to every module.
     */
    private class ModulesLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ModuleBase module : modules) module.callbackOnActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Each module gets the plain onActivityStarted hook first, then
            // callbackOnActivityStarted.
            for (ModuleBase module : modules) {
                module.onActivityStarted(activity);
                module.callbackOnActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityStopped(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            for (ModuleBase module : modules) module.callbackOnActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (ModuleBase module : modules) module.callbackOnActivityDestroyed(activity);
        }
    }
}
