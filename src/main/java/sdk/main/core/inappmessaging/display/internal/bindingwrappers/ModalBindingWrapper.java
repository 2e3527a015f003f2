/*
 * Builds the view tree for a modal message and wires up its clicks. inflate creates the layout,
 * looks up its views, colours the content panel, hands the title, body, image and action to the
 * base class binding helpers, and attaches the dismiss listener. The view fields and
 * mDismissListener are assigned only inside inflate, so each getter returns null until inflate has
 * run. After that, the root, content panel and image view are read through the getters.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import sdk.main.core.inappmessaging.model.ModalMessage;

/**
 * Binds a ModalMessage into the modal layout. The action button gets the message's action
 * listener, and the collapse button and root layout get the dismiss listener.
 */
@InAppMessageScope
public class ModalBindingWrapper extends BindingWrapper {

    /**
     * Each call to inflate reassigns these fields from a new inflation, so they always refer to
     * the most recently inflated tree.
     */
    private InAppRelativeLayout modalRoot;
    private ViewGroup modalContentRoot;
    private ImageView imageView;
    private TextView titleTxtView, bodyTxtView;
    private Button actionButton;
    private Button collapseButton;
    private OnClickListener mDismissListener;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public ModalBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    /**
     * Returns null: the modal needs no layout pass listener.
     */
    @Nullable
    @Override
    public OnGlobalLayoutListener inflate(
            Map<Action, OnClickListener> actionListeners,
            OnClickListener dismissOnClickListener) {
        // With a null parent, the inflated tree is returned unattached, and the layout parameters
        // of its top-level view are not applied.
        View v = inflater.inflate(R.layout.modal_message_layout, null);
        modalRoot = v.findViewById(R.id.modal_root);
        modalContentRoot = v.findViewById(R.id.modal_content_root);
        imageView = v.findViewById(R.id.image_view);
        titleTxtView = v.findViewById(R.id.title_txt_view);
        bodyTxtView = v.findViewById(R.id.body_txt_view);
        actionButton = v.findViewById(R.id.action_button);
        collapseButton = v.findViewById(R.id.collapse_button);

        // Throws ClassCastException if the wrapper was given any other message type, for example a
        // BannerMessage.
        ModalMessage modalMessage = (ModalMessage) message;
        // The builder guarantees a non-empty background colour; parseColor still throws on one
        // that does not parse.
        modalContentRoot.setBackgroundColor(Color.parseColor(modalMessage.getBackgroundHexColor()));
        bindText(titleTxtView, modalMessage.getTitle());
        bindText(bodyTxtView, modalMessage.getBody());
        bindImageView(imageView);
        // Action compares by URL and button value, so an equal but separately built Action still
        // matches its entry in actionListeners.
        bindButton(actionButton, modalMessage.getAction(), actionListeners);

        // Kept so that getDismissListener can return it. The back key on modalRoot and the
        // collapse button share this one listener, so both close the modal the same way.
        mDismissListener = dismissOnClickListener;
        modalRoot.setDismissListener(dismissOnClickListener);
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
        return modalRoot;
    }

    /**
     * Returns the coloured content panel, not the full root view that getRootView returns.
     */
    @NonNull
    @Override
    public View getDialogView() {
        return modalContentRoot;
    }

    @Nullable
    @Override
    public OnClickListener getDismissListener() {
        return mDismissListener;
    }

    /**
     * A modal is closed with its collapse button or the back key, not by swiping.
     */
    @Override
    public boolean canSwipeToDismiss() {
        return false;
    }
}
