package sdk.main.core.inappmessaging.model;

import androidx.annotation.Nullable;

/**
 * Identifies the campaign a message belongs to; the message id is the key the display callbacks
 * use.
 */
public class CampaignMetadata {
    @Nullable
    private final String messageId;
    @Nullable
    private final Integer communicationId;
    /**
     * Every field may be null and nothing checks them.
     */
    private final boolean isTest;

    /**
     * The message classes leave this out of equals and hashCode, so it does not affect message
     * equality.
     */
    public CampaignMetadata(@Nullable String messageId, @Nullable Integer communicationId, boolean isTest) {
        this.messageId = messageId;
        this.communicationId = communicationId;
        this.isTest = isTest;
    }

    @Nullable
    public String getMessageId() {
        return messageId;
    }

    @Nullable
    public Integer getCommunicationId() {
        return communicationId;
    }

    public boolean getIsTest() {
        return isTest;
    }
}
