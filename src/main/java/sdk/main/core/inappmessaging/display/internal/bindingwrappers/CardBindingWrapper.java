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
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a CardMessage into the card layout. The primary and secondary buttons get their actions'
 * listeners, and the collapse button and root layout get the dismiss listener. The image view
 * shows the portrait image, or the landscape one when there is no portrait image.
 */
@InAppMessageScope
public class CardBindingWrapper extends BindingWrapper {

    private InAppRelativeLayout cardRoot;
    private ViewGroup cardContentRoot;
    private ImageView imageView;
    private TextView titleTxtView, bodyTxtView;
    private Button primaryButton, secondaryButton;
    private Button collapseButton;
    private OnClickListener mDismissListener;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public CardBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    /**
     * Returns null: the card needs no layout pass listener.
     */
    @Nullable
    @Override
    public OnGlobalLayoutListener inflate(
            Map<Action, OnClickListener> actionListeners,
            OnClickListener dismissOnClickListener) {
        // Inflated without a parent. The display supplies the root's layout params.
        View v = inflater.inflate(R.layout.card_message_layout, null);
        cardRoot = v.findViewById(R.id.card_root);
        cardContentRoot = v.findViewById(R.id.card_content_root);
        imageView = v.findViewById(R.id.image_view);
        titleTxtView = v.findViewById(R.id.title_txt_view);
        bodyTxtView = v.findViewById(R.id.body_txt_view);
        primaryButton = v.findViewById(R.id.primary_button);
        secondaryButton = v.findViewById(R.id.secondary_button);
        collapseButton = v.findViewById(R.id.collapse_button);

        // The message must be a CardMessage. The display maps primary and secondary actions only
        // for cards.
        CardMessage cardMessage = (CardMessage) message;
        // The builder guarantees a non-empty background colour; parseColor still throws on one
        // that does not parse.
        cardContentRoot.setBackgroundColor(Color.parseColor(cardMessage.getBackgroundHexColor()));
        bindText(titleTxtView, cardMessage.getTitle());
        bindText(bodyTxtView, cardMessage.getBody());
        bindImageView(imageView);
        // A null action hides its button. Only non-null actions have listeners in the map.
        bindButton(primaryButton, cardMessage.getPrimaryAction(), actionListeners);
        bindButton(secondaryButton, cardMessage.getSecondaryAction(), actionListeners);

        // Kept for getDismissListener.
        mDismissListener = dismissOnClickListener;
        cardRoot.setDismissListener(dismissOnClickListener);
        // The content area gets no click listener, so only the buttons run actions.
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
        return cardRoot;
    }

    @NonNull
    @Override
    public View getDialogView() {
        return cardContentRoot;
    }

    @Nullable
    @Override
    public OnClickListener getDismissListener() {
        return mDismissListener;
    }

    /**
     * A card is closed with its collapse button or the back key, not by swiping.
     */
    @Override
    public boolean canSwipeToDismiss() {
        // The display does not read this flag.
        return false;
    }
}
