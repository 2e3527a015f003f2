/*
 * Holds a required label Text and a colour string. Both are checked once in Builder.build, so
 * every built Button has both non-null.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Immutable message button: its label and its background colour, both required.
 */
public class Button {
    @NonNull
    private final Text text;
    @NonNull
    private final String buttonHexColor;

    /**
     * The fields can be dereferenced directly because build guarantees both are non-null. Two
     * buttons built separately with the same label and colour compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Button other = (Button) o;
        return text.equals(other.text) && buttonHexColor.equals(other.buttonHexColor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, buttonHexColor);
    }

    private Button(@NonNull Text text, @NonNull String buttonHexColor) {
        this.text = text;
        this.buttonHexColor = buttonHexColor;
    }

    @NonNull
    public Text getText() {
        return text;
    }

    @NonNull
    public String getButtonHexColor() {
        return buttonHexColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private @Nullable Text text;
        private @Nullable String buttonHexColor;

        public Builder setText(@Nullable Text text) {
            this.text = text;
            return this;
        }

        public Builder setButtonHexColor(@Nullable String buttonHexColor) {
            this.buttonHexColor = buttonHexColor;
            return this;
        }

        /**
         * Rejects a missing text or a null or empty colour with IllegalArgumentException.
         */
        public Button build() {
            // Text is checked first, so a builder missing both the text and the colour reports the
            // text.
            if (text == null) {
                throw new IllegalArgumentException("Button model must have text");
            }
            // isEmpty rejects both null and "". The colour is not parsed here, so any non-empty
            // string passes.
            if (TextUtils.isEmpty(buttonHexColor)) {
                throw new IllegalArgumentException("Button model must have a color");
            }
            return new Button(text, buttonHexColor);
        }
    }
}
