package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

import sdk.main.core.InAppMessageData;
import sdk.main.core.inappmessaging.FontFamily;

/**
 * What modal and banner messages hold: a title, optional body, image and action, and a
 * background colour. Immutable; the subclasses are built only through their Builder, which
 * requires a title and a background colour.
 */
public abstract class TitledMessage extends InAppMessage {

    @NonNull private final Text title;
    @Nullable private final Text body;
    @Nullable private final ImageData imageData;
    @Nullable private final Action action;
    @NonNull private final String backgroundHexColor;

    @Override
    public int hashCode() {
        // The message type is included, so a modal and a banner with the same content hash
        // differently, matching the class check in equals.
        return Objects.hash(getMessageType(), title, body, imageData, action, backgroundHexColor, font);
    }

    /**
     * Equal only to a message of the same class with the same content.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // getClass, not instanceof: a ModalMessage never equals a BannerMessage with identical
        // fields. Campaign metadata and data are ignored.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TitledMessage other = (TitledMessage) o;
        return title.equals(other.title)
                && Objects.equals(body, other.body)
                && Objects.equals(imageData, other.imageData)
                && Objects.equals(action, other.action)
                && backgroundHexColor.equals(other.backgroundHexColor)
                && font == other.font;
    }

    /**
     * Copies the builder's fields without checking them, so each subclass must call checkRequired
     * before this constructor.
     */
    TitledMessage(@NonNull CampaignMetadata campaignMetadata, MessageType messageType, Builder<?> builder, @Nullable Map<String, String> data) {
        super(campaignMetadata, messageType, data);
        this.title = builder.title;
        this.body = builder.body;
        this.imageData = builder.imageData;
        this.action = builder.action;
        // The builder's own check makes this non-null. Calling the constructor without
        // checkRequired would break the @NonNull fields.
        this.backgroundHexColor = builder.backgroundHexColor;
        this.font = builder.font;
    }

    @Override
    @NonNull
    public Text getTitle() {
        return title;
    }

    @Nullable
    public Text getBody() {
        return body;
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
    public String getBackgroundHexColor() {
        return backgroundHexColor;
    }

    @Override
    @Nullable
    public FontFamily getFont() {
        return font;
    }

    /**
     * The setters return the subclass's own Builder, so calls chain.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        /**
         * Package-private so the TitledMessage constructor can read them directly.
         */
        @Nullable Text title;
        @Nullable Text body;
        @Nullable ImageData imageData;
        @Nullable Action action;
        @Nullable String backgroundHexColor;
        @Nullable FontFamily font;

        public B setTitle(@Nullable Text title) {
            this.title = title;
            return (B) this;
        }

        public B setBody(@Nullable Text body) {
            this.body = body;
            return (B) this;
        }

        public B setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return (B) this;
        }

        public B setAction(@Nullable Action action) {
            this.action = action;
            return (B) this;
        }

        public B setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return (B) this;
        }

        public B setFont(@Nullable FontFamily font) {
            this.font = font;
            return (B) this;
        }

        /**
         * Throws IllegalArgumentException without a title or a non-empty background colour.
         * Body, image, action and font may be null.
         */
        void checkRequired(String model) {
            // The title is checked first, so a builder missing both reports the title.
            if (title == null) {
                throw new IllegalArgumentException(model + " model must have a title");
            }
            // Rejects null and "" only. The colour is not parsed here, and ModalBindingWrapper's
            // parseColor throws later on a bad one.
            if (TextUtils.isEmpty(backgroundHexColor)) {
                throw new IllegalArgumentException(model + " model must have a background color");
            }
        }
    }

    /**
     * Adds the body to what InAppMessage.getDetails copies; the body becomes the description.
     */
    @Override
    public InAppMessageData getDetails() {
        // The base already copied title, image, colour, font and action. Without a body the
        // description stays unset.
        InAppMessageData details = super.getDetails();
        if (body != null) {
            details.description = body.getText();
            details.theme.descriptionColor = body.getHexColor();
        }
        return details;
    }
}
