package sdk.main.core.inappmessaging;

import sdk.main.core.inappmessaging.model.Action;

/**
 * Receives what happens to a message handed to the display: shown, dismissed, clicked or failed.
 */
public interface InAppMessagingDisplayCallbacks {

    /**
     * Called once the message is on screen, after its image (if any) has loaded.
     */
    void impressionDetected();

    /**
     * The display calls this only for the dismiss listener. Taking a message down on pause does
     * not call it.
     */
    void messageDismissed(InAppMessagingDismissType dismissType);

    void messageClicked(Action action);

    /**
     * Binding failures give UNSPECIFIED_RENDER_ERROR. Images that fail to fetch or decode give
     * IMAGE_FETCH_ERROR.
     */
    void displayErrorEncountered(InAppMessagingErrorReason inAppMessagingErrorReason);

    enum InAppMessagingDismissType {
        /**
         * The close or collapse button, or the back key.
         */
        CLICK
    }

    enum InAppMessagingErrorReason {
        UNSPECIFIED_RENDER_ERROR,
        IMAGE_FETCH_ERROR
    }
}
