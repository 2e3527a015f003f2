/*
 * Holds an image and an optional action for the image-only layout. build checks for the image, and
 * the private constructor tags the message IMAGE_ONLY. getImageData and getAction override the
 * base getters, which is how InAppMessage.getDetails picks up the image URL and any action. The
 * inherited font field is never assigned here, so getFont returns null and getDetails keeps the
 * theme's default font.
 */
package sdk.main.core.inappmessaging.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Objects;

/**
 * Immutable image-only in-app message: one image that carries the optional action. It is built
 * only through Builder, which requires the image. InAppMessage.getDetails already copies all it
 * has.
 */
public class ImageOnlyMessage extends InAppMessage {

    @NonNull private final ImageData imageData;
    @Nullable private final Action action;

    /**
     * Hashes and compares only the image and the action. Campaign metadata and the data map are
     * ignored, so the same image and action from two campaigns compare equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(imageData, action);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ImageOnlyMessage)) {
            return false;
        }
        ImageOnlyMessage other = (ImageOnlyMessage) o;
        // imageData can be dereferenced because build rejects null. action may be null on either
        // side, which is why Objects.equals is used.
        return imageData.equals(other.imageData) && Objects.equals(action, other.action);
    }

    private ImageOnlyMessage(
            @NonNull CampaignMetadata campaignMetadata,
            @NonNull ImageData imageData,
            @Nullable Action action,
            @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.IMAGE_ONLY, data);
        this.imageData = imageData;
        this.action = action;
    }

    @Override
    @NonNull
    public ImageData getImageData() {
        return imageData;
    }

    @Override
    @Nullable
    public Action getAction() {
        return action;
    }

    public static ImageOnlyMessage.Builder builder() {
        return new ImageOnlyMessage.Builder();
    }

    public static class Builder {
        @Nullable ImageData imageData;
        @Nullable Action action;

        public ImageOnlyMessage.Builder setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return this;
        }

        public ImageOnlyMessage.Builder setAction(@Nullable Action action) {
            this.action = action;
            return this;
        }

        /**
         * Requires image data; otherwise it throws IllegalArgumentException. The action may be
         * null.
         */
        public ImageOnlyMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            // Null image data is the only rejected case. An Action with neither a URL nor a button
            // is accepted.
            if (imageData == null) {
                throw new IllegalArgumentException("ImageOnly model must have image data");
            }
            return new ImageOnlyMessage(campaignMetadata, imageData, action, data);
        }
    }
}
