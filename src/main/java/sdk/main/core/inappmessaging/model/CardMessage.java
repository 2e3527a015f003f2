/*
 * Holds the content of a card layout and exports it as InAppMessageData. Builder collects the
 * fields, build checks the title and background colour, and the private constructor copies them,
 * storing the font in the inherited protected field. getImageData and getAction reduce the two
 * images and two actions to the single image and action the base class reads. Through them,
 * InAppMessage.getDetails fills in the image and the primary button, and getDetails here adds the
 * body.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

import sdk.main.core.InAppMessageData;
import sdk.main.core.inappmessaging.FontFamily;

/**
 * Immutable card in-app message: a title, optional body, portrait and landscape images and up to
 * two buttons. It is built only through Builder, which requires a title and a background colour.
 */
public class CardMessage extends InAppMessage {

    /**
     * title and backgroundHexColor are non-null only because build rejects null values; the
     * constructor itself does not check them.
     */
    @NonNull private final Text title;
    @Nullable private final Text body;
    @Nullable private final ImageData portraitImageData;
    @Nullable private final ImageData landscapeImageData;
    /**
     * Only the primary action is reported through getAction. The secondary one can be read only
     * through getSecondaryAction.
     */
    @Nullable private final Action primaryAction;
    @Nullable private final Action secondaryAction;
    @NonNull private final String backgroundHexColor;

    /**
     * Covers the same fields that equals compares. Campaign metadata and the data map are left out
     * of both, so two cards with the same content from different campaigns are equal and hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(title, body, portraitImageData, landscapeImageData, primaryAction,
                secondaryAction, backgroundHexColor, font);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false here.
        if (!(o instanceof CardMessage)) {
            return false;
        }
        CardMessage other = (CardMessage) o;
        // title and backgroundHexColor are called directly because build guarantees they are
        // non-null. font is compared by reference.
        return title.equals(other.title)
                && Objects.equals(body, other.body)
                && Objects.equals(portraitImageData, other.portraitImageData)
                && Objects.equals(landscapeImageData, other.landscapeImageData)
                && Objects.equals(primaryAction, other.primaryAction)
                && Objects.equals(secondaryAction, other.secondaryAction)
                && backgroundHexColor.equals(other.backgroundHexColor)
                && font == other.font;
    }

    private CardMessage(
            @NonNull CampaignMetadata campaignMetadata,
            @NonNull Text title,
            @Nullable Text body,
            @Nullable ImageData portraitImageData,
            @Nullable ImageData landscapeImageData,
            @Nullable Action primaryAction,
            @Nullable Action secondaryAction,
            @NonNull String backgroundHexColor,
            @Nullable FontFamily font,
            @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.CARD, data);
        this.title = title;
        this.body = body;
        this.portraitImageData = portraitImageData;
        this.landscapeImageData = landscapeImageData;
        this.primaryAction = primaryAction;
        this.secondaryAction = secondaryAction;
        this.backgroundHexColor = backgroundHexColor;
        // font is a protected field of InAppMessage, so it is assigned here instead of being
        // passed to super.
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

    @Nullable
    public ImageData getPortraitImageData() {
        return portraitImageData;
    }

    @Nullable
    public ImageData getLandscapeImageData() {
        return landscapeImageData;
    }

    /**
     * The portrait image, or the landscape one when there is no portrait image.
     */
    @Override
    @Nullable
    public ImageData getImageData() {
        // Example: with the portrait image null and the landscape image set, this returns the
        // landscape image. With both set, the portrait image wins, and that is the URL
        // InAppMessage.getDetails reports as the image.
        return portraitImageData != null ? portraitImageData : landscapeImageData;
    }

    @Nullable
    public Action getPrimaryAction() {
        return primaryAction;
    }

    @Nullable
    public Action getSecondaryAction() {
        return secondaryAction;
    }

    /**
     * The primary action.
     */
    @Override
    @Nullable
    public Action getAction() {
        // Because of this, InAppMessage.getDetails copies only the primary action's URL and
        // button.
        return primaryAction;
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

    public static CardMessage.Builder builder() {
        return new CardMessage.Builder();
    }

    public static class Builder {
        @Nullable Text title;
        @Nullable Text body;
        @Nullable ImageData portraitImageData;
        @Nullable ImageData landscapeImageData;
        @Nullable Action primaryAction;
        @Nullable Action secondaryAction;
        @Nullable String backgroundHexColor;
        @Nullable FontFamily font;

        public CardMessage.Builder setTitle(@Nullable Text title) {
            this.title = title;
            return this;
        }

        public CardMessage.Builder setBody(@Nullable Text body) {
            this.body = body;
            return this;
        }

        public CardMessage.Builder setPortraitImageData(@Nullable ImageData portraitImageData) {
            this.portraitImageData = portraitImageData;
            return this;
        }

        public CardMessage.Builder setLandscapeImageData(@Nullable ImageData landscapeImageData) {
            this.landscapeImageData = landscapeImageData;
            return this;
        }

        public CardMessage.Builder setPrimaryAction(@Nullable Action primaryAction) {
            this.primaryAction = primaryAction;
            return this;
        }

        public CardMessage.Builder setSecondaryAction(@Nullable Action secondaryAction) {
            this.secondaryAction = secondaryAction;
            return this;
        }

        public CardMessage.Builder setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return this;
        }

        public CardMessage.Builder setFont(@Nullable FontFamily font) {
            this.font = font;
            return this;
        }

        /**
         * Requires a non-null title and a non-empty background colour; otherwise it throws
         * IllegalArgumentException. Body, images, actions and font may be null.
         */
        public CardMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            // The title is checked before the colour, so a builder missing both reports the title.
            // An empty colour string fails the same way as null.
            if (title == null) {
                throw new IllegalArgumentException("Card model must have a title");
            }
            if (TextUtils.isEmpty(backgroundHexColor)) {
                throw new IllegalArgumentException("Card model must have a background color");
            }
            return new CardMessage(campaignMetadata, title, body, portraitImageData, landscapeImageData,
                    primaryAction, secondaryAction, backgroundHexColor, font, data);
        }
    }

    /**
     * Adds the body to what InAppMessage.getDetails copies; the body becomes the description.
     * InAppMessageData has no place for the secondary button.
     */
    @Override
    public InAppMessageData getDetails() {
        // super.getDetails has already set the title, image, background colour, font and the
        // primary action's URL and button. A null body leaves description and descriptionColor at
        // whatever value InAppMessageData gives them by default.
        InAppMessageData details = super.getDetails();
        if (body != null) {
            details.description = body.getText();
            details.theme.descriptionColor = body.getHexColor();
        }
        return details;
    }
}
