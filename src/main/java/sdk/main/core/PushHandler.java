package sdk.main.core;

/**
 * Push types and settings shared by the push paths.
 */
public class PushHandler {
    /**
     * Name of the manifest meta-data whose resource is the small icon of push notifications.
     */
    public static final String DEFAULT_PUSH_ICON_META = "ir.beltetra.android.sdk.push.default_icon";

    /**
     * Declares no members, so any class can implement it.
     */
    public interface Message {
    }

    public interface Button {
    }
}
