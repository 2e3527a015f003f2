/*
 * Modal message tagged MODAL. Its content, equality and detail export all come from TitledMessage.
 */
package sdk.main.core.inappmessaging.model;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Modal in-app message: a centred dialog with a title, optional body, image and one button.
 */
public class ModalMessage extends TitledMessage {

    private ModalMessage(CampaignMetadata campaignMetadata, Builder builder, @Nullable Map<String, String> data) {
        super(campaignMetadata, MessageType.MODAL, builder, data);
    }

    public static ModalMessage.Builder builder() {
        return new ModalMessage.Builder();
    }

    public static class Builder extends TitledMessage.Builder<ModalMessage.Builder> {
        public ModalMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> data) {
            // Requires a title and a non-empty background colour. ModalBindingWrapper parses that
            // colour, so an empty one never reaches it.
            checkRequired("Modal");
            return new ModalMessage(campaignMetadata, this, data);
        }
    }
}
