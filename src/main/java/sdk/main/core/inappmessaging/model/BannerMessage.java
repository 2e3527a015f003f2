package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

import sdk.main.core.InAppMessageData;
import sdk.main.core.inappmessaging.FontFamily;

/**
 * Immutable banner in-app message: a strip at the top of the screen with a title, optional body
 * and image; the whole strip carries the optional action. It is built only through Builder, which
 * requires a title and a background colour.
 */
public class BannerMessage extends InAppMessage {

    @NonNull private final Text title;
    @Nullable private final Text body;
    @Nullable private final ImageData imageData;
    @Nullable private final Action action;
    @NonNull private final String backgroundHexColor;

    @Override
    public int hashCode() {
        return Objects.hash(title, body, imageData, action, backgroundHexColor, font);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BannerMessage)) {
            return false;
        }
        BannerMessage other = (BannerMessage) o;
        return title.equals(other.title)
                && Objects.equals(body, other.body)
                && Objects.equals(imageData, other.imageData)
                && Objects.equals(action, other.action)
                && backgroundHexColor.equals(other.backgroundHexColor)
                && font == other.font;
    }

    /**
     * Private, so callers go through Builder.build and its checks.
     */
    private BannerMessage(
            @NonNull CampaignMetadata campaignMetadata,
            @NonNull Text title,
            @Nullable Text body,
            @Nullable ImageData imageData,
            @Nullable Action action,
            @NonNull String backgroundHexColor,
            @Nullable FontFamily font,
            @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.BANNER, data);
        this.title = title;
        this.body = body;
        this.imageData = imageData;
        this.action = action;
        this.backgroundHexColor = backgroundHexColor;
        this.font = font;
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

    public static BannerMessage.Builder builder() {
        return new BannerMessage.Builder();
    }

    public static class Builder {
        @Nullable Text title;
        @Nullable Text body;
        @Nullable ImageData imageData;
        @Nullable Action action;
        @Nullable String backgroundHexColor;
        @Nullable FontFamily font;

        public BannerMessage.Builder setTitle(@Nullable Text title) {
            this.title = title;
            return this;
        }

        public BannerMessage.Builder setBody(@Nullable Text body) {
            this.body = body;
            return this;
        }

        public BannerMessage.Builder setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return this;
        }

        public BannerMessage.Builder setAction(@Nullable Action action) {
            this.action = action;
            return this;
        }

        public BannerMessage.Builder setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return this;
        }

        public BannerMessage.Builder setFont(@Nullable FontFamily font) {
            this.font = font;
            return this;
        }

        /**
         * Requires a non-null title and a non-empty background colour; otherwise it throws
         * IllegalArgumentException. Body, image, action and font may be null.
         */
        public BannerMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            if (title == null) {
                throw new IllegalArgumentException("Banner model must have a title");
            }
            if (TextUtils.isEmpty(backgroundHexColor)) {
                throw new IllegalArgumentException("Banner model must have a background color");
            }
            return new BannerMessage(campaignMetadata, title, body, imageData, action, backgroundHexColor, font, data);
        }
    }

    /**
     * Adds the body to what InAppMessage.getDetails copies; the body becomes the description.
     */
    @Override
    public InAppMessageData getDetails() {
        InAppMessageData details = super.getDetails();
        if (body != null) {
            details.description = body.getText();
            details.theme.descriptionColor = body.getHexColor();
        }
        return details;
    }
}
