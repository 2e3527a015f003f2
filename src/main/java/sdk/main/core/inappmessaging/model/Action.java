/*
 * Holds an immutable pair of a URL and a button, built through Builder. Neither part is checked,
 * so build always succeeds, even when both are null.
 */
package sdk.main.core.inappmessaging.model;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Immutable click target of a message: an optional URL to open and an optional button to show.
 * Compared by value, since it keys the display's click listeners.
 */
public class Action {
    @Nullable
    private final String actionUrl;
    @Nullable
    private final Button button;

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
     * Action. Two nulls in the same field count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Action other = (Action) o;
        return Objects.equals(actionUrl, other.actionUrl) && Objects.equals(button, other.button);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal actions get equal hash codes
        // when used as map keys.
        return Objects.hash(actionUrl, button);
    }

    private Action(@Nullable String actionUrl, @Nullable Button button) {
        this.actionUrl = actionUrl;
        this.button = button;
    }

    @Nullable
    public String getActionUrl() {
        return actionUrl;
    }

    @Nullable
    public Button getButton() {
        return button;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private @Nullable String actionUrl;
        private @Nullable Button button;

        public Builder setActionUrl(@Nullable String actionUrl) {
            this.actionUrl = actionUrl;
            return this;
        }

        public Builder setButton(@Nullable Button button) {
            this.button = button;
            return this;
        }

        public Action build() {
            return new Action(actionUrl, button);
        }
    }
}
