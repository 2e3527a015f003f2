/*
 * Holds an immutable coupon in-app message: a required title, CTA background and label colors, a
 * coupon code, and an optional image, description, action, page background and font. Instances
 * come only from Builder.build(), which checks the required fields. equals and hashCode use the
 * same fields, so equal coupons hash alike. getDetails() flattens the message into the
 * InAppMessageData that its superclass produces.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import io.reactivex.annotations.NonNull;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;
import sdk.main.core.inappmessaging.FontFamily;

public class CouponMessage extends InAppMessage {

    @Nullable private final ImageData imageData;
    @NonNull private final Text title;
    @NonNull private final String couponCode;
    @Nullable private final Action action;
    @Nullable private final Text description;
    @Nullable private final String actionBgColor;
    /**
     * Required in practice, since build() rejects an empty value.
     */
    private final String actionLabelColor;
    @Nullable private final String backgroundHexColor;
    /**
     * Nullable fields go through Objects.hashCode, which gives 0 for null. title and the two CTA
     * colors are called directly because build() has already rejected a null title and empty
     * colors.
     */
    @Override
    public int hashCode() {
        int actionHash = action != null ? action.hashCode() : 0;
        return actionHash + Objects.hashCode(imageData) + title.hashCode() + Objects.hashCode(description) + couponCode.hashCode() +  actionBgColor.hashCode() + actionLabelColor.hashCode() + Objects.hashCode(backgroundHexColor);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CouponMessage)) {
            return false;
        }

        CouponMessage other = (CouponMessage) o;

        // This is a shortcut: unequal hashes mean some compared field differs. Equal hashes can
        // still collide, so each field is checked below.
        if (this.hashCode() != other.hashCode()) {
            return false;
        }

        // Two null actions count as equal. One null and one non-null action are unequal.
        if ((this.action == null && other.getAction() != null)
                || (this.action != null && !this.action.equals(other.getAction()))) {
            return false;
        }

        if (!this.title.equals(other.getTitle())) {
            return false;
        }

        if (!Objects.equals(this.description, other.getDescription())) {
            return false;
        }

        if (!this.couponCode.equals(other.getCouponCode())) {
            return false;
        }

        return Objects.equals(this.imageData, other.getImageData())
                && this.actionBgColor.equals(other.getCtaBgColor())
                && this.actionLabelColor.equals(other.getActionLabelColor())
                && Objects.equals(this.backgroundHexColor, other.getBackgroundHexColor());
    }

    /**
     * Private, so every instance passes through Builder.build() and its checks.
     */
    private CouponMessage(
              @NonNull CampaignMetadata campaignMetadata,
              @Nullable ImageData imageData,
              @Nullable Text description,
              @NonNull Text title,
              @NonNull String couponCode,
              @Nullable Action action,
              @Nullable String actionBgColor,
              @Nullable String actionLabelColor,
              @Nullable String backgroundHexColor,
              @Nullable FontFamily font,
              @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.COUPON, data);
        this.imageData = imageData;
        this.title = title;
        this.couponCode = couponCode;
        this.description = description;
        this.actionBgColor = actionBgColor;
        this.actionLabelColor = actionLabelColor;
        this.backgroundHexColor = backgroundHexColor;
        // Stored in a field that this class does not declare, so it comes from InAppMessage.
        this.font = font;
        this.action = action;
    }

    @Override
    @Nullable
    public ImageData getImageData() {
        return imageData;
    }

    @Override
    @Nullable
    public Action getAction() {
        return action;
    }

    @Override
    @NonNull
    public Text getTitle() {
        return title;
    }

    @Override
    @NonNull
    public String getCouponCode() {
        return couponCode;
    }

    @Nullable
    public Text getDescription() {
        return description;
    }

    @Nullable
    public String getCtaBgColor() {
        return actionBgColor;
    }

    @Nullable
    public String getActionLabelColor() {
        return actionLabelColor;
    }

    @Override
    @Nullable
    public String getBackgroundHexColor() {
        return backgroundHexColor;
    }
    @Override
    @Nullable
    public FontFamily getFont() {
        return font;
    }

    public static CouponMessage.Builder builder() {
        return new CouponMessage.Builder();
    }

    /**
     * Mutable and reusable. Nothing is checked until build().
     */
    public static class Builder {
        @Nullable ImageData imageData;
        @Nullable Action action;
        @Nullable Text title;
        @NonNull String couponCode;
        @Nullable Text description;
        @Nullable String actionBgColor;
        @Nullable String actionLabelColor;
        @Nullable String backgroundHexColor;
        @Nullable FontFamily font;

        public CouponMessage.Builder setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return this;
        }

        public CouponMessage.Builder setAction(@Nullable Action action) {
            this.action = action;
            return this;
        }

        public CouponMessage.Builder setTitle(@Nullable Text title) {
            this.title = title;
            return this;
        }

        public CouponMessage.Builder setCouponCode(@NonNull String couponCode) {
            this.couponCode = couponCode;
            return this;
        }

        public CouponMessage.Builder setDescription(@Nullable Text description) {
            this.description = description;
            return this;
        }

        public CouponMessage.Builder setFont(@Nullable FontFamily font) {
            this.font = font;
            return this;
        }

        public CouponMessage.Builder setCtaBgColor(@Nullable String actionBgColor) {
            this.actionBgColor = actionBgColor;
            return this;
        }

        public CouponMessage.Builder setCtaLabelColor(@Nullable String actionLabelColor) {
            this.actionLabelColor = actionLabelColor;
            return this;
        }

        public CouponMessage.Builder setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return this;
        }

        /**
         * Checks run in order: title, then CTA background, then CTA label color. For example, a
         * title with setCtaBgColor("") throws "Coupon model must have a background color", even
         * though that field is the CTA color and not backgroundHexColor. A null background color
         * and a null description are allowed.
         */
        public CouponMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            if (title == null) {
                throw new IllegalArgumentException("Coupon model must have a title");
            }
            if (TextUtils.isEmpty(actionBgColor)) {
                throw new IllegalArgumentException("Coupon model must have a background color");
            }
            if (TextUtils.isEmpty(actionLabelColor)) {
                throw new IllegalArgumentException("");
            }
            return new CouponMessage(
                    campaignMetadata, imageData, description, title, couponCode, action, actionBgColor,actionLabelColor,backgroundHexColor, font, data);
        }
    }
    /**
     * Starts from the superclass's details and overwrites the title and theme fields. A missing
     * description or image leaves those fields as the superclass set them.
     */
    @Override
    public InAppMessageData getDetails() {
        InAppMessageData message=super.getDetails();
        message.title = getTitle().getText();
        message.theme.titleColor = getTitle().getHexColor();
        message.theme.actionBgColor = getCtaBgColor() ;
        message.theme.actionLabelColor = getActionLabelColor();
        message.theme.bgColor = getBackgroundHexColor();
        message.theme.font=getFont();
        if(getDescription()!=null) {
            message.description = getDescription().getText();
            message.theme.descriptionColor = getDescription().getHexColor();
        }
        // A button's colors replace the CTA colors. For example, a CTA background of "#111111"
        // with a button colored "#222222" leaves theme.actionBgColor as "#222222".
        if(getAction()!=null && getAction().getButton()!=null) {
            message.theme.actionBgColor =getAction().getButton().getButtonHexColor();
            message.theme.actionLabelColor = getAction().getButton().getText().getHexColor();
        }
        if(getImageData()!=null)
            message.image=getImageData().getImageUrl();
        // The action URL is copied even when the action has no button, and the primary label is
        // set only when a button exists.
        if(getAction()!=null) {
            message.action = getAction().getActionUrl();
            if (getAction().getButton() != null) {
                message.primaryButtonLabel = getAction().getButton().getText().getText();
                message.theme.actionBgColor = getAction().getButton().getButtonHexColor();
                message.theme.actionLabelColor = getAction().getButton().getText().getHexColor();
            }
        }
        return  message;
    }
}
