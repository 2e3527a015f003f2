package sdk.main.core;

import androidx.annotation.Keep;

import javax.annotation.Nullable;

import sdk.main.core.inappmessaging.FontFamily;

/**
 * What the app's InAppMessageListener receives about a message. The theme is never null.
 */
@Keep
public class InAppMessageData {
    public @Nullable String title;
    public @Nullable String description;
    public @Nullable String image;
    public @Nullable String action;
    public @Nullable String primaryButtonLabel;
    /**
     * Until replaced, every color is null and only the font is set.
     */
    public InAppMessageTheme theme = new InAppMessageTheme(null, null, null, null, null, FontFamily.Default);
}
