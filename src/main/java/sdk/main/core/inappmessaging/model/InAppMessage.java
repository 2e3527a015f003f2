package sdk.main.core.inappmessaging.model;

import androidx.annotation.Nullable;

import java.util.Map;

import sdk.main.core.InAppMessageData;
import sdk.main.core.inappmessaging.FontFamily;

/**
 * Base of every displayable in-app message. The getters a layout may lack return null here and
 * are overridden by the messages that have them.
 */
public abstract class InAppMessage {
    /**
     * The metadata and type are never null-checked here.
     */
    private final CampaignMetadata campaignMetadata;
    private final MessageType messageType;
    @Nullable
    private final Map<String, String> data;
    /**
     * Set by the subclasses that support fonts; otherwise it stays null.
     */
    @Nullable
    protected FontFamily font;

    public InAppMessage(CampaignMetadata campaignMetadata, MessageType messageType, @Nullable Map<String, String> data) {
        this.campaignMetadata = campaignMetadata;
        this.messageType = messageType;
        this.data = data;
    }

    public CampaignMetadata getCampaignMetadata() {
        return campaignMetadata;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    @Nullable
    public Map<String, String> getData() {
        return data;
    }

    /**
     * The defaults below return null, which getDetails treats as absent.
     */
    @Nullable
    public ImageData getImageData() {
        return null;
    }

    @Nullable
    public Action getAction() {
        return null;
    }

    @Nullable
    public Text getTitle() {
        return null;
    }

    @Nullable
    public String getCouponCode() {
        return null;
    }

    @Nullable
    public String getBackgroundHexColor() {
        return null;
    }

    @Nullable
    public FontFamily getFont() {
        return font;
    }

    /**
     * Copies what every layout exposes through the getters above: title, image, background
     * colour, font, and the action's URL and button. A null font keeps the theme's default.
     * Subclasses add their own fields on top.
     */
    public InAppMessageData getDetails() {
        InAppMessageData details = new InAppMessageData();
        // Assigned even when null, so a type without a background colour leaves bgColor null.
        details.theme.bgColor = getBackgroundHexColor();
        if (getFont() != null) {
            details.theme.font = getFont();
        }
        if (getTitle() != null) {
            // The title's text and colour are copied together, and only when a title exists.
            details.title = getTitle().getText();
            details.theme.titleColor = getTitle().getHexColor();
        }
        if (getImageData() != null) {
            details.image = getImageData().getImageUrl();
        }
        Action action = getAction();
        if (action != null) {
            // The URL is copied even when it is null. The button fields are filled only when the
            // action has a button.
            details.action = action.getActionUrl();
            if (action.getButton() != null) {
                // Button.build requires text, so getText() is non-null here.
                details.primaryButtonLabel = action.getButton().getText().getText();
                details.theme.actionLabelColor = action.getButton().getText().getHexColor();
                details.theme.actionBgColor = action.getButton().getButtonHexColor();
            }
        }
        return details;
    }
}
