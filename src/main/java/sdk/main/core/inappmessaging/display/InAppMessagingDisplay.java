/*
 * Puts in-app messages over an activity and reports what happens to them. displayMessage picks a
 * BindingWrapper for the message type, builds click and dismiss listeners, inflates the layout,
 * attaches its root to the activity's content and records it in shownMessages. An image is fetched
 * on the single background thread, and the result is posted back through mainHandler. The fetched
 * image is applied only if the message is still in shownMessages. Clicks, dismissals, image
 * failures and onActivityPaused all take a message down through removeMessage, which clears that
 * shared map and detaches the view.
 */
package sdk.main.core.inappmessaging.display;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import androidx.annotation.Nullable;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.main.core.InAppMessageListener;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingDismissType;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingErrorReason;
import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BannerBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BannerRTLBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.CardBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.CouponBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.ImageBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.ModalBindingWrapper;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Shows in-app messages on top of an activity's content, reports what happens to them through
 * the display callbacks and the app's listener, and takes them down when their activity pauses.
 * Every method runs on the main thread; only image loading runs on a background thread.
 */
public class InAppMessagingDisplay {
    private static final String TAG = "InAppMessagingDisplay";

    /**
     * Bound to the application's main looper, so image results posted from the executor run on the
     * UI thread, where views and shownMessages are touched.
     */
    private final Handler mainHandler;
    /**
     * One thread, so images are fetched one at a time, in the order displayMessage asked for them.
     */
    private final ExecutorService imageExecutor = Executors.newSingleThreadExecutor();
    /**
     * Messages on screen, each with the activity it is shown on.
     */
    private final Map<BindingWrapper, Activity> shownMessages = new HashMap<>();
    /**
     * Checked for null at the moment of each event, so setting or clearing it affects only later
     * reports.
     */
    @Nullable
    private InAppMessageListener listener;
    @Nullable
    private Activity hostActivity;

    private InAppMessagingDisplay(Application application) {
        this.mainHandler = new Handler(application.getMainLooper());
    }

    /**
     * Each call builds a separate display with its own executor, handler and empty message map.
     */
    public static InAppMessagingDisplay injectedInit(Application application) {
        return new InAppMessagingDisplay(application);
    }

    public void setListener(@Nullable InAppMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Remembers the latest resumed activity; onActivityPaused clears it.
     */
    public void onActivityResumed(Activity activity) {
        hostActivity = activity;
    }

    /**
     * Takes down any message shown on the activity, without reporting a dismissal, and forgets it
     * as the host.
     */
    public void onActivityPaused(Activity activity) {
        // Iterates a copy of the keys because removeMessage removes entries from shownMessages,
        // which would break iteration over the live key set.
        for (BindingWrapper wrapper : new ArrayList<>(shownMessages.keySet())) {
            // Compared by identity, so only messages on this exact activity instance are taken
            // down.
            if (shownMessages.get(wrapper) == activity) {
                removeMessage(wrapper);
            }
        }
        // Cleared only when the paused activity is still the host, so a host set by another
        // activity's resume is kept.
        if (hostActivity == activity) {
            hostActivity = null;
        }
    }

    /**
     * Inflates the message's layout over the activity's content. The impression is reported once
     * the message's image has loaded, or at once when it has none; a layout that fails to bind or
     * an image that fails to load is reported as an error instead and nothing stays on screen.
     */
    public void displayMessage(Activity activity, InAppMessage message, InAppMessagingDisplayCallbacks callbacks) {
        // Throws IllegalArgumentException for an unlisted type, before any callback or view
        // change.
        BindingWrapper wrapper = createBindingWrapper(activity, message);

        // Keyed by the message's own Action objects; the wrappers look listeners up with the
        // actions they read from the same message.
        Map<Action, OnClickListener> actionListeners = new HashMap<>();
        for (Action action : getActions(message)) {
            // A click reports to the callbacks, then the listener, opens the action's URL and
            // finally takes the message down.
            actionListeners.put(action, v -> {
                callbacks.messageClicked(action);
                if (listener != null) {
                    listener.onMessageClick(message.getDetails());
                }
                openActionUrl(activity, action.getActionUrl());
                removeMessage(wrapper);
            });
        }
        // The wrappers give this to the collapse button and the root layout; it reports a CLICK
        // dismissal and removes the message.
        OnClickListener dismissListener = v -> {
            callbacks.messageDismissed(InAppMessagingDismissType.CLICK);
            if (listener != null) {
                listener.onMessageDismiss(message.getDetails());
            }
            removeMessage(wrapper);
        };

        OnGlobalLayoutListener layoutListener;
        try {
            layoutListener = wrapper.inflate(actionListeners, dismissListener);
        } catch (Exception e) {
            // For example Color.parseColor on a colour that does not parse.
            Log.e(TAG, "Could not bind message " + message.getCampaignMetadata().getMessageId(), e);
            // Nothing has been attached yet, so returning here leaves no view behind.
            callbacks.displayErrorEncountered(InAppMessagingErrorReason.UNSPECIFIED_RENDER_ERROR);
            if (listener != null) {
                listener.onError(InAppMessageListener.ErrorMessageReason.MISSING_BINDING_ERROR, e.getMessage());
            }
            return;
        }

        // The root fills the content frame with MATCH_PARENT on both axes.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(wrapper.getRootView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Recorded only once attached; from here loadImage and onActivityPaused treat the message
        // as shown.
        shownMessages.put(wrapper, activity);
        // The root only sees the back key while it holds the focus.
        wrapper.getRootView().requestFocus();
        // The banner, card and image wrappers return null, so nothing is registered for them.
        if (layoutListener != null) {
            wrapper.getImageView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        ImageData imageData = message.getImageData();
        if (imageData == null) {
            reportImpression(message, callbacks);
        } else {
            loadImage(imageData.getImageUrl(), wrapper, message, callbacks);
        }
    }

    /**
     * A fresh config per message, so image caps follow this activity's display; a 1080 by 1920
     * screen gives at most 864 pixels wide and 768 high.
     */
    private BindingWrapper createBindingWrapper(Activity activity, InAppMessage message) {
        InAppMessageLayoutConfig config = new InAppMessageLayoutConfig(activity.getResources().getDisplayMetrics());
        LayoutInflater inflater = LayoutInflater.from(activity);
        switch (message.getMessageType()) {
            case COUPON:
                return new CouponBindingWrapper(config, inflater, message);
            case MODAL:
                return new ModalBindingWrapper(config, inflater, message);
            case IMAGE_ONLY:
                return new ImageBindingWrapper(config, inflater, message);
            case BANNER:
                return new BannerBindingWrapper(config, inflater, message);
            case BANNER_RTL:
                // The RTL wrapper extends the banner one and differs only in the layout it
                // inflates.
                return new BannerRTLBindingWrapper(config, inflater, message);
            case CARD:
                return new CardBindingWrapper(config, inflater, message);
        }
        // Reached for any message type the switch does not list.
        throw new IllegalArgumentException("No layout for message type " + message.getMessageType());
    }

    /**
     * The actions that get a click listener: a card's primary and secondary ones, otherwise the
     * message's single action.
     */
    private List<Action> getActions(InAppMessage message) {
        // A card yields its primary then its secondary action, skipping nulls; a card with neither
        // gives an empty list and no action listeners.
        List<Action> actions = new ArrayList<>();
        if (message instanceof CardMessage) {
            CardMessage card = (CardMessage) message;
            if (card.getPrimaryAction() != null) {
                actions.add(card.getPrimaryAction());
            }
            if (card.getSecondaryAction() != null) {
                actions.add(card.getSecondaryAction());
            }
        } else if (message.getAction() != null) {
            actions.add(message.getAction());
        }
        return actions;
    }

    private void openActionUrl(Activity activity, @Nullable String url) {
        // With a null or empty URL the click still reports and closes the message but opens
        // nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // A URL that no installed app can handle ends in ActivityNotFoundException, which is
            // logged and otherwise ignored.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No activity can open " + url, e);
        }
    }

    /**
     * Fetches the image on the background thread and applies it on the main thread, unless the
     * message has been taken down meanwhile.
     */
    private void loadImage(String url, BindingWrapper wrapper, InAppMessage message, InAppMessagingDisplayCallbacks callbacks) {
        imageExecutor.execute(() -> {
            // A null bitmap covers both failures: an exception while fetching or reading, and a
            // stream BitmapFactory cannot decode.
            Bitmap bitmap = null;
            String error;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
                error = bitmap == null ? "Could not decode the image at " + url : null;
            } catch (Exception e) {
                error = "Could not fetch the image at " + url + ": " + e.getMessage();
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            Bitmap image = bitmap;
            String errorDetail = error;
            mainHandler.post(() -> {
                // A message already clicked, dismissed or paused away is dropped here, so it gets
                // neither an impression nor an error.
                if (!shownMessages.containsKey(wrapper)) {
                    return;
                }
                if (image == null) {
                    Log.e(TAG, errorDetail);
                    // Taken down before the error is reported.
                    removeMessage(wrapper);
                    callbacks.displayErrorEncountered(InAppMessagingErrorReason.IMAGE_FETCH_ERROR);
                    if (listener != null) {
                        listener.onError(InAppMessageListener.ErrorMessageReason.IMAGE_FETCH_ERROR, errorDetail);
                    }
                    return;
                }
                // Set on the main thread, and only then is the impression reported.
                wrapper.getImageView().setImageBitmap(image);
                reportImpression(message, callbacks);
            });
        });
    }

    /**
     * Reports to the callbacks first, then to the app listener with the message's details; both
     * the no-image and loaded-image paths end here.
     */
    private void reportImpression(InAppMessage message, InAppMessagingDisplayCallbacks callbacks) {
        callbacks.impressionDetected();
        if (listener != null) {
            listener.onMessageTrigger(message.getDetails());
        }
    }

    /**
     * Removing an absent wrapper changes nothing, and the parent check skips a root already
     * detached, so repeated calls after a message is gone have no further effect.
     */
    private void removeMessage(BindingWrapper wrapper) {
        shownMessages.remove(wrapper);
        View root = wrapper.getRootView();
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }
}
