/*
 * Holds the logging switch and callback that init copies from Config. Until init runs, both are
 * off, so every line, sendLog lines included, is dropped.
 */
package sdk.main.core;

import android.util.Log;

/**
 * The SDK's logger. Lines go to android.util.Log and to the app's LogCallback while logging is
 * enabled; sendLog lines reach the callback always.
 */
public class ModuleLog {
    private static final String TAG = "Intrack";
    private boolean loggingEnabled = false;
    private LogCallback logCallback;

    void init(Config config) {
        loggingEnabled = config.loggingEnabled;
        logCallback = config.logCallback;
    }

    public boolean logEnabled() {
        return loggingEnabled;
    }

    public void v(String msg) {
        log(Log.VERBOSE, msg);
    }

    public void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public void i(String msg) {
        log(Log.INFO, msg);
    }

    public void w(String msg) {
        log(Log.WARN, msg);
    }

    public void e(String msg) {
        log(Log.ERROR, msg);
    }

    public void sendLog(String msg) {
        if (loggingEnabled) {
            Log.i(TAG, msg);
        }
        if (logCallback != null) {
            logCallback.onLog(msg, Log.INFO);
        }
    }

    /**
     * Used by v, d, i, w and e. A disabled logger sends nothing anywhere; an enabled one passes
     * the same level to both the platform log and the callback.
     */
    private void log(int level, String msg) {
        if (!loggingEnabled) {
            return;
        }
        Log.println(level, TAG, msg);
        if (logCallback != null) {
            logCallback.onLog(msg, level);
        }
    }
}
