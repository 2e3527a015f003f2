package sdk.main.core.inappmessaging.display.internal;

import android.util.DisplayMetrics;

/**
 * Size limits for a message shown on one screen, taken from that screen's display metrics.
 */
public class InAppMessageLayoutConfig {
    /**
     * Share of the screen an image may take, leaving room for the text and buttons around it.
     */
    private static final float MAX_IMAGE_HEIGHT_SHARE = 0.4f;
    private static final float MAX_IMAGE_WIDTH_SHARE = 0.8f;

    private final int maxImageHeight;
    private final int maxImageWidth;

    public InAppMessageLayoutConfig(DisplayMetrics displayMetrics) {
        // Truncated toward zero. A 1920x1080 screen gives 768 px high and 864 px wide.
        this.maxImageHeight = (int) (displayMetrics.heightPixels * MAX_IMAGE_HEIGHT_SHARE);
        this.maxImageWidth = (int) (displayMetrics.widthPixels * MAX_IMAGE_WIDTH_SHARE);
    }

    /**
     * In pixels.
     */
    public int getMaxImageHeight() {
        return maxImageHeight;
    }

    /**
     * In pixels.
     */
    public int getMaxImageWidth() {
        return maxImageWidth;
    }
}
