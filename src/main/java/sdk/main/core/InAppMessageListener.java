/*
 * Callback contract an app implements to follow in-app messages: trigger, click and dismiss each
 * receive the message data, and onError reports an ErrorMessageReason with optional detail text.
 */
package sdk.main.core;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface InAppMessageListener {
    void onMessageTrigger (InAppMessageData inAppMessageData);
     void onMessageClick(InAppMessageData inAppMessageData);
     void onMessageDismiss(InAppMessageData inAppMessageData);
     void onError(InAppMessageListener.ErrorMessageReason errorDisplayReason, @Nullable String reasonDetail);
    enum ErrorMessageReason {
        MISSING_BINDING_ERROR,
        MESSAGE_NOT_SUPPORTED_ON_CURRENT_SDK_VERSION_ERROR,
        DEVICE_FAILED_TO_RESOLVE_INTENT_ERROR,
        UNSPECIFIED_IMAGE_RENDER_ERROR,
        IMAGE_FETCH_ERROR,
        IMAGE_DISPLAY_ERROR,
        IMAGE_UNSUPPORTED_FORMAT
    }
}
