package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.RestrictTo;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import ir.beltetra.android.sdk.R;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.InAppMessageScope;
import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds an ImageOnlyMessage into the image layout. The image itself gets the message's action
 * listener, and the collapse button and root layout get the dismiss listener.
 */
@InAppMessageScope
public class ImageBindingWrapper extends BindingWrapper {

    private InAppRelativeLayout imageRoot;
    private ImageView imageView;
    private Button collapseButton;
    private OnClickListener mDismissListener;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public ImageBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    /**
     * Returns null: the image layout needs no layout pass listener.
     */
    @Nullable
    @Override
    public OnGlobalLayoutListener inflate(
            Map<Action, OnClickListener> actionListeners,
            OnClickListener dismissOnClickListener) {
        // Inflated without a parent. The display supplies the root's layout params.
        View v = inflater.inflate(R.layout.image_message_layout, null);
        imageRoot = v.findViewById(R.id.image_root);
        imageView = v.findViewById(R.id.image_view);
        collapseButton = v.findViewById(R.id.collapse_button);

        // Without image data the view is hidden, and with it the only action target, leaving just
        // the collapse button.
        bindImageView(imageView);
        // Without an action there is no listener, and the image stays unclickable.
        OnClickListener actionListener = actionListeners.get(message.getAction());
        if (actionListener != null) {
            // A click runs the action, and the display then removes the message.
            imageView.setOnClickListener(actionListener);
        }

        mDismissListener = dismissOnClickListener;
        imageRoot.setDismissListener(dismissOnClickListener);
        collapseButton.setOnClickListener(dismissOnClickListener);
        return null;
    }

    @NonNull
    @Override
    public InAppMessageLayoutConfig getConfig() {
        return config;
    }

    @NonNull
    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @NonNull
    @Override
    public ViewGroup getRootView() {
        return imageRoot;
    }

    /**
     * The image is the whole dialog.
     */
    @NonNull
    @Override
    public View getDialogView() {
        // Unlike the banner and card, this returns the image view, not a content group.
        return imageView;
    }

    @Nullable
    @Override
    public OnClickListener getDismissListener() {
        return mDismissListener;
    }

    /**
     * An image message is closed with its collapse button or the back key, not by swiping.
     */
    @Override
    public boolean canSwipeToDismiss() {
        return false;
    }
}
