package sdk.main.core.inappmessaging;

import androidx.annotation.Nullable;

/**
 * Fonts bundled with the SDK. Theme JSON names them by these constants.
 */
public enum FontFamily {
    B_YEKAN,
    VAZIR,
    IRANYEKAN,
    /**
     * Renaming a constant changes the name theme JSON must use.
     */
    Default,
    IRANSANS;

    /**
     * Matches a name case-insensitively; null or an unknown name gives Default.
     */
    public static FontFamily fromString(@Nullable String name) {
        if (name != null) {
            for (FontFamily family : values()) {
                // The name is trimmed first, so " vazir " matches VAZIR.
                if (family.name().equalsIgnoreCase(name.trim())) {
                    return family;
                }
            }
        }
        return Default;
    }
}
