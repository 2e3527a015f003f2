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

import androidx.annotation.LayoutRes;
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
import sdk.main.core.inappmessaging.model.TitledMessage;

/**
 * Binds a BannerMessage into the banner layout (BannerRTLBindingWrapper: a BannerRTLMessage into
 * the right-to-left one). The whole banner strip gets the message's action
 * listener, and the collapse button and root layout get the dismiss listener.
 */
@InAppMessageScope
public class BannerBindingWrapper extends BindingWrapper {

    private InAppRelativeLayout bannerRoot;
    private ViewGroup bannerContentRoot;
    private ImageView imageView;
    private TextView titleTxtView, bodyTxtView;
    private Button collapseButton;
    private OnClickListener mDismissListener;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public BannerBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    /**
     * Returns null: the banner needs no layout pass listener.
     */
    @Nullable
    @Override
    public OnGlobalLayoutListener inflate(
            Map<Action, OnClickListener> actionListeners,
            OnClickListener dismissOnClickListener) {
        // Inflated without a parent, so the layout's root params are dropped. The display supplies
        // MATCH_PARENT params when adding it.
        View v = inflater.inflate(getLayoutId(), null);
        // Every id must exist in the layout from getLayoutId. A missing one leaves a null view,
        // and the calls below throw, which the display reports as a render error.
        bannerRoot = v.findViewById(R.id.banner_root);
        bannerContentRoot = v.findViewById(R.id.banner_content_root);
        imageView = v.findViewById(R.id.image_view);
        titleTxtView = v.findViewById(R.id.title_txt_view);
        bodyTxtView = v.findViewById(R.id.body_txt_view);
        collapseButton = v.findViewById(R.id.collapse_button);

        // The builder guarantees a non-empty background colour; parseColor still throws on one
        // that does not parse.
        bannerContentRoot.setBackgroundColor(Color.parseColor(message.getBackgroundHexColor()));
        bindText(titleTxtView, message.getTitle());
        // The message must be a TitledMessage. Any other type throws here, and the display reports
        // that as a render error.
        bindText(bodyTxtView, ((TitledMessage) message).getBody());
        // Hidden when the message has no image data.
        bindImageView(imageView);
        // Without an action there is no listener, and the strip stays unclickable.
        OnClickListener actionListener = actionListeners.get(message.getAction());
        if (actionListener != null) {
            bannerContentRoot.setOnClickListener(actionListener);
        }

        // Kept for getDismissListener.
        mDismissListener = dismissOnClickListener;
        // The display focuses this root after adding it, so the root can see the back key.
        bannerRoot.setDismissListener(dismissOnClickListener);
        collapseButton.setOnClickListener(dismissOnClickListener);
        return null;
    }

    /**
     * The layout to inflate. It must hold the banner view ids used in inflate.
     */
    @LayoutRes
    int getLayoutId() {
        // Package-private so the RTL subclass can swap the layout.
        return R.layout.banner_message_layout;
    }

    @NonNull
    @Override
    public InAppMessageLayoutConfig getConfig() {
        return config;
    }

    @NonNull
    @Override
    public ImageView getImageView() {
        // Set by inflate. It is null before inflate runs.
        return imageView;
    }

    @NonNull
    @Override
    public ViewGroup getRootView() {
        return bannerRoot;
    }

    @NonNull
    @Override
    public View getDialogView() {
        return bannerContentRoot;
    }

    @Nullable
    @Override
    public OnClickListener getDismissListener() {
        // Null until inflate has run.
        return mDismissListener;
    }

    /**
     * Banners may be dismissed by swiping.
     */
    @Override
    public boolean canSwipeToDismiss() {
        return true;
    }
}
