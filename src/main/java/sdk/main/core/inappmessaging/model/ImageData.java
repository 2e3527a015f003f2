/*
 * Wraps a single image URL that Builder.build requires to be non-empty. Images are compared and
 * hashed by that URL alone.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Immutable reference to a message image. The URL is required.
 */
public class ImageData {
    @NonNull
    private final String imageUrl;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageData other = (ImageData) o;
        // imageUrl can be dereferenced because build never lets a null URL through. URLs are
        // compared as exact text, so two URLs that differ only in case make the images unequal.
        return imageUrl.equals(other.imageUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageUrl);
    }

    private ImageData(@NonNull String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @NonNull
    public String getImageUrl() {
        return imageUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private @Nullable String imageUrl;

        public Builder setImageUrl(@Nullable String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        /**
         * Rejects a null or empty URL with IllegalArgumentException.
         */
        public ImageData build() {
            // isEmpty catches both null and "". The URL format is not checked, so "abc" builds.
            if (TextUtils.isEmpty(imageUrl)) {
                throw new IllegalArgumentException("ImageData model must have an imageUrl");
            }
            return new ImageData(imageUrl);
        }
    }
}
