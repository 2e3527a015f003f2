/*
 * Banner message tagged BANNER_RTL. Its content, equality and detail export all come from
 * TitledMessage.
 */
package sdk.main.core.inappmessaging.model;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Right-to-left banner in-app message: a banner laid out from the right.
 */
public class BannerRTLMessage extends TitledMessage {

    private BannerRTLMessage(CampaignMetadata campaignMetadata, Builder builder, @Nullable Map<String, String> data) {
        // The type tag is fixed here. A BannerMessage with identical content still compares
        // unequal, because equals checks the class.
        super(campaignMetadata, MessageType.BANNER_RTL, builder, data);
    }

    public static BannerRTLMessage.Builder builder() {
        return new BannerRTLMessage.Builder();
    }

    public static class Builder extends TitledMessage.Builder<BannerRTLMessage.Builder> {
        public BannerRTLMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            // Throws IllegalArgumentException for a missing title or an empty background colour
            // before anything is constructed.
            checkRequired("Banner");
            return new BannerRTLMessage(campaignMetadata, this, data);
        }
    }
}
