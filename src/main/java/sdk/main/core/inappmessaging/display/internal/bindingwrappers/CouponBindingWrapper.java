/*
 * Binds a coupon in-app message onto an inflated coupon layout. inflate() finds each child view
 * and, for a COUPON message, sets its text, colors and fonts, limits the image view's size, and
 * wires the dismiss and copy-button listeners. The view references and dismiss listener set in
 * inflate() are the state that the getters return later, so the view getters return null until
 * inflate() has run. The global-layout listener it returns removes itself after the first layout
 * pass, unless setLayoutListener() replaced it before inflate().
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RestrictTo;

import com.google.common.annotations.VisibleForTesting;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import ir.beltetra.android.sdk.R;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.InAppMessageScope;
import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.CouponMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.MessageType;

@InAppMessageScope
public class CouponBindingWrapper extends BindingWrapper {

    private ImageView imageView;
    private InAppRelativeLayout couponRoot;
    /**
     * Stays null until inflate() binds a COUPON message, so getDismissListener() can return null.
     */
    private OnClickListener mDismissListener;
    private ViewGroup couponContentRoot;
    /**
     * Default listener handed back by inflate(); setLayoutListener() must be called before
     * inflate() for a replacement to be returned.
     */
    private OnGlobalLayoutListener layoutListener = new ScrollViewAdjustableListener();
    private ImageView copyButton;
    private RelativeLayout couponCodeContainer;
    private TextView couponCodeTxtView,titleTxtView,descriptionTxtView;
    private Button collapseButton;
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public CouponBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @Nullable
    @Override
    public OnGlobalLayoutListener inflate(
            Map<Action, OnClickListener> actionListeners,
            OnClickListener dismissOnClickListener) {
        // With a null parent, the layout's root LayoutParams are not applied; the caller attaches
        // the returned view hierarchy itself.
        View v = inflater.inflate(R.layout.coupon_message_layout, null);
        couponRoot = v.findViewById(R.id.coupon_root);
        couponContentRoot = v.findViewById(R.id.coupon_content_root);
        couponCodeContainer = v.findViewById(R.id.coupon_code_container);
        copyButton = v.findViewById(R.id.copy_btn);
        collapseButton = v.findViewById(R.id.collapse_button);
        imageView = v.findViewById(R.id.image_view);
        couponCodeTxtView = v.findViewById(R.id.coupon_txt_view);
        titleTxtView = v.findViewById(R.id.title_txt_view);
        descriptionTxtView = v.findViewById(R.id.description_txt_view);

        // Java assertions run only when enabled, so at run time the next line depends on the
        // message type being non-null.
        assert message.getMessageType() != null;
        // For any other type, only the collapse button gets a listener and the text, image and
        // copy views keep their layout defaults.
        if (message.getMessageType().equals(MessageType.COUPON)) {
            CouponMessage couponMessage = (CouponMessage) message;
            setMessage(couponMessage);
            setLayoutConfig(config);
            setDismissListener(dismissOnClickListener);

            // The copy button gets the listener mapped to the message's action; if the map has no
            // entry, it gets null.
            setActionListener(actionListeners.get(couponMessage.getAction()));
        }
        // Wired whatever the message type, so the collapse button can always dismiss.
        collapseButton.setOnClickListener(dismissOnClickListener);
        return layoutListener;
    }

    private void setMessage(CouponMessage message) {
        couponCodeTxtView.setText(message.getCouponCode());
        // Color.parseColor throws IllegalArgumentException for a malformed string such as "red1";
        // CouponMessage.build() has already rejected an empty label color.
        couponCodeTxtView.setTextColor(Color.parseColor(message.getActionLabelColor()));

        // The coupon code uses the title's font family, so both render in the same typeface.
        if (message.getTitle() != null) {
            couponCodeTxtView.setTypeface(ViewUtils.getTypeface(couponRoot.getContext(),
                    message.getTitle().getFontFamily()));
        }

        // With no background color the content root keeps the background from the layout.
        if (!TextUtils.isEmpty(message.getBackgroundHexColor())) {
            couponContentRoot.setBackgroundColor(Color.parseColor(message.getBackgroundHexColor()));
        }

        // build() rejects an empty CTA background color, so this value is never empty here.
        couponCodeContainer.setBackgroundColor(Color.parseColor(message.getCtaBgColor()));
        // TextUtils.isEmpty treats null as empty, so a title whose text is null hides the title
        // view.
        if (!TextUtils.isEmpty(message.getTitle().getText())) {
            titleTxtView.setVisibility(View.VISIBLE);
            titleTxtView.setText(message.getTitle().getText());

            // getTypeface returns null below API 26 or for a null family; TextView then uses its
            // default typeface.
            titleTxtView.setTypeface(ViewUtils.getTypeface(couponRoot.getContext(),
                    message.getTitle().getFontFamily()));

            // Text.build() rejects an empty hex color, so any Text reaching this line has one.
            titleTxtView.setTextColor(Color.parseColor(message.getTitle().getHexColor()));
        } else {
            titleTxtView.setVisibility(View.GONE);
        }
        // Unlike the title, the description may be absent altogether, so it is checked for null
        // first.
        if (message.getDescription() != null && !TextUtils.isEmpty(message.getDescription().getText())) {
            descriptionTxtView.setVisibility(View.VISIBLE);
            descriptionTxtView.setText(message.getDescription().getText());

            descriptionTxtView.setTypeface(ViewUtils.getTypeface(couponRoot.getContext(),
                    message.getDescription().getFontFamily()));

            descriptionTxtView.setTextColor(Color.parseColor(message.getDescription().getHexColor()));
        } else {
            descriptionTxtView.setVisibility(View.GONE);
        }
        // Only visibility is decided here; for example, image data with an empty URL hides the
        // view. No image is loaded in this method.
        imageView.setVisibility((message.getImageData() != null && !TextUtils.isEmpty(message.getImageData().getImageUrl()) ?
                View.VISIBLE : View.GONE));

    }

    private void setImage(CardMessage message) {
        if (message.getPortraitImageData() == null && message.getLandscapeImageData() == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caps the image view with the limits from the layout config.
     */
    private void setLayoutConfig(InAppMessageLayoutConfig config) {
        imageView.setMaxHeight(config.getMaxImageHeight());
        imageView.setMaxWidth(config.getMaxImageWidth());
    }

    private void setActionListener(OnClickListener actionListener) {
        copyButton.setOnClickListener(actionListener);

    }

    /**
     * Kept for getDismissListener() and also handed to the root layout.
     */
    private void setDismissListener(OnClickListener dismissListener) {
        this.mDismissListener = dismissListener;
        couponRoot.setDismissListener(dismissListener);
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
        return couponRoot;
    }

    @NonNull
    @Override
    public View getDialogView() {
        return couponContentRoot;
    }

    @Nullable
    @Override
    public OnClickListener getDismissListener() {
        return mDismissListener;
    }

    @Override
    public boolean canSwipeToDismiss() {
        // Coupons can always be dismissed by swiping.
        return true;
    }

    /**
     * Removes itself from the image view's tree observer the first time a layout pass happens.
     */
    public class ScrollViewAdjustableListener implements OnGlobalLayoutListener {

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            // Below API 16 only the deprecated removeGlobalOnLayoutListener exists; both calls
            // remove this listener so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
    @NonNull
    public View getCollapseButton() {
        return collapseButton;
    }
    /**
     * Replaces the listener that a later inflate() returns.
     */
    @VisibleForTesting
    public void setLayoutListener(OnGlobalLayoutListener listener) {
        this.layoutListener = listener;
    }

}
