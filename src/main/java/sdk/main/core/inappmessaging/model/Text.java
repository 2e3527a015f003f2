/*
 * Immutable styled text: optional content, a required hex color, an optional font family and a
 * size. Instances come only from Builder.build(), which rejects an empty color. equals and
 * hashCode cover the same four fields, with the font compared by identity.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import sdk.main.core.inappmessaging.FontFamily;

public class Text {
    @Nullable
    private final String text;
    @NonNull
    private final String hexColor;
    @Nullable
    private final FontFamily font;
    private final float fontSize;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Text text1 = (Text) o;
        // The float size is compared exactly with ==, so 14.0f and 14.000001f are unequal.
        return fontSize == text1.fontSize && Objects.equals(text, text1.text) && Objects.equals(hexColor, text1.hexColor) && font == text1.font;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, hexColor, font, fontSize);
    }

    /**
     * Private, so every Text passes through Builder.build().
     */
    private Text(@Nullable String text, @NonNull String hexColor, @Nullable FontFamily font, float fontSize) {
        this.text = text;
        this.hexColor = hexColor;
        this.font = font;
        this.fontSize = fontSize;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @NonNull
    public String getHexColor() {
        return hexColor;
    }

    @Nullable
    public FontFamily getFontFamily() {
        return font;
    }

    public float getFontSize() {
        return fontSize;
    }
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private @Nullable String text;
        private @Nullable String hexColor;
        private @Nullable FontFamily font;
        /**
         * Defaults to 0 if setFontSize is never called.
         */
        private float fontSize;

        public Builder setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        public Builder setHexColor(@Nullable String hexColor) {
            this.hexColor = hexColor;
            return this;
        }

        public Builder setFont(@Nullable FontFamily font) {
            this.font = font;
            return this;
        }
        public Builder setFontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        /**
         * Only the color is required. Null or empty text is allowed, and the binding code treats
         * it as "hide this view".
         */
        public Text build() {
            if (TextUtils.isEmpty(hexColor)) {
                throw new IllegalArgumentException("Text model must have a color");
            }
            return new Text(text, hexColor, font, fontSize);
        }
    }
}
