package sdk.main.core.inappmessaging.model;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Banner in-app message: a strip at the top of the screen; the whole strip carries the action.
 */
public class BannerMessage extends TitledMessage {

    /**
     * Private, so banners come only from Builder.build after checkRequired.
     */
    private BannerMessage(CampaignMetadata campaignMetadata, Builder builder, @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.BANNER, builder, data);
    }

    public static BannerMessage.Builder builder() {
        return new BannerMessage.Builder();
    }

    public static class Builder extends TitledMessage.Builder<BannerMessage.Builder> {
        /**
         * Throws IllegalArgumentException without a title or with a null or empty background
         * colour.
         */
        public BannerMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            checkRequired("Banner");
            return new BannerMessage(campaignMetadata, this, data);
        }
    }
}
