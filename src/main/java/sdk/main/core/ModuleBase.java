package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK that CoreInternal creates and hands its lifecycle to. Every hook does
 * nothing unless a module overrides it.
 */
abstract class ModuleBase {
    /**
     * Set once; modules reach the config, the logger and the other modules through it.
     */
    final CoreInternal _int;

    ModuleBase(CoreInternal coreInternal) {
        _int = coreInternal;
    }

    void deviceIdChanged() {
    }

    void initFinished(Config config) {
    }

    void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    void callbackOnActivityStarted(Activity activity) {
    }

    void callbackOnActivityResumed(Activity activity) {
    }

    void callbackOnActivityPaused(Activity activity) {
    }

    void callbackOnActivityStopped(Activity activity) {
    }

    void callbackOnActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    void callbackOnActivityDestroyed(Activity activity) {
    }

    /**
     * Called for each started activity, just before callbackOnActivityStarted on the same module.
     */
    void onActivityStarted(Activity activity) {
    }
}
