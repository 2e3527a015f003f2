package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.Text;

/**
 * Inflates the layout of one message type and binds a message into it. The display adds
 * getRootView() to the activity once inflate has returned.
 */
public abstract class BindingWrapper {

    protected final InAppMessage message;
    protected final LayoutInflater inflater;
    protected final InAppMessageLayoutConfig config;

    /**
     * Subclasses set their views in inflate, not here.
     */
    protected BindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        this.config = config;
        this.inflater = inflater;
        this.message = message;
    }

    @NonNull
    public abstract InAppMessageLayoutConfig getConfig();

    @NonNull
    public abstract ImageView getImageView();

    @NonNull
    public abstract ViewGroup getRootView();

    @NonNull
    public abstract View getDialogView();

    @Nullable
    public abstract OnClickListener getDismissListener();

    public abstract boolean canSwipeToDismiss();

    /**
     * Inflates the layout and binds the message. actionListeners maps each of the message's
     * actions to its click listener. Returns a listener for the caller to register on the image
     * view's tree observer, or null when there is none.
     */
    @Nullable
    public abstract OnGlobalLayoutListener inflate(
            Map<Action, OnClickListener> actionListeners,
            OnClickListener dismissOnClickListener);

    /**
     * Shows the text in its colour and font, falling back to the message's font; hides the view
     * when the text is missing or empty.
     */
    protected void bindText(TextView view, @Nullable Text text) {
        // When the text is hidden, its colour and font are left untouched.
        if (text == null || TextUtils.isEmpty(text.getText())) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(text.getText());
        // parseColor throws on a colour that does not parse. That leaves inflate, and the display
        // reports it as a render error.
        view.setTextColor(Color.parseColor(text.getHexColor()));
        view.setTypeface(ViewUtils.getTypeface(view.getContext(),
                text.getFontFamily() != null ? text.getFontFamily() : message.getFont()));
    }

    /**
     * Shows the action's button with its label and colours and wires the action's listener; hides
     * the view when there is no action or the action has no button.
     */
    protected void bindButton(Button view, @Nullable Action action, Map<Action, OnClickListener> actionListeners) {
        if (action == null || action.getButton() == null) {
            view.setVisibility(View.GONE);
            return;
        }
        // A Button is a TextView, so an empty label hides the whole button.
        bindText(view, action.getButton().getText());
        view.setBackgroundColor(Color.parseColor(action.getButton().getButtonHexColor()));
        // An action missing from the map gets a null listener, so clicks do nothing.
        view.setOnClickListener(actionListeners.get(action));
    }

    /**
     * Shows the image view, capped at the config's maximum size, when the message has an image;
     * the display loads the image into it later.
     */
    protected void bindImageView(ImageView view) {
        if (message.getImageData() == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // These caps take effect only when the view adjusts its bounds.
        view.setMaxHeight(config.getMaxImageHeight());
        view.setMaxWidth(config.getMaxImageWidth());
    }
}
