package sdk.main.core;

/**
 * Receives the SDK's log lines; level is an android.util.Log priority such as Log.DEBUG.
 */
public interface LogCallback {
    /**
     * sendLog lines always arrive with level Log.INFO, even while logging is disabled.
     */
    void onLog(String message, int level);
}
