/*
 * Converts one parsed IAMMessage, together with texts, font and colors already resolved by the
 * caller, into one of six display models through their builders. Each method first applies the
 * styling passed in, then adds optional parts such as image, action, button or coupon code only
 * when the matching IAMMessage string is non-null and non-empty, so absent fields leave the
 * builder untouched. The methods are static and stateless, and the caller picks which one to call
 * for a given layout.
 */
package sdk.main.core;

import sdk.main.core.inappmessaging.FontFamily;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.BannerMessage;
import sdk.main.core.inappmessaging.model.BannerRTLMessage;
import sdk.main.core.inappmessaging.model.Button;
import sdk.main.core.inappmessaging.model.CampaignMetadata;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.CouponMessage;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.ImageOnlyMessage;
import sdk.main.core.inappmessaging.model.ModalMessage;
import sdk.main.core.inappmessaging.model.Text;
import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * Turns parsed IAMMessage data into display models; each builder finishes with build(campaignMetadata, null),
 * so a caller passes only campaign metadata.
 */
class IAMMessageBuilderFactory {
    /**
     * Builds a modal whose single optional button comes from the primary label; the button's text
     * uses actionLabelColor and its fill uses actionBgColor.
     */
    static ModalMessage buildModal(Text title, Text body, FontFamily font, String backgroundColor, IAMMessage messageData, String actionLabelColor, String actionBgColor,CampaignMetadata campaignMetadata)
    {
        ModalMessage.Builder modalBuilder = ModalMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);
        // The label decides whether any action exists: with an empty label, a click URL on its own
        // is ignored and the modal has no action.
        if (messageData.getPrimaryButtonLabel() != null && !messageData.getPrimaryButtonLabel().isEmpty()) {
            Action.Builder actionBuilder = Action.builder();
            // The URL is optional inside the action, so label "OK" with onClick "" yields a button
            // that carries no URL.
            if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
            }
            actionBuilder.setButton(Button.builder().setText(Text.builder().setText(messageData.getPrimaryButtonLabel()).setHexColor(actionLabelColor).build()).setButtonHexColor(actionBgColor).build());
            modalBuilder.setAction(actionBuilder.build());
        }
        if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
            modalBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
        }
        return modalBuilder.build(campaignMetadata,null);
    }

    /**
     * Builds an image-only message from just the image and the click URL; no title, body, font or
     * colors are involved.
     */
    static ImageOnlyMessage buildImageOnly(IAMMessage messageData, CampaignMetadata campaignMetadata) {

        ImageOnlyMessage.Builder imageBuilder = ImageOnlyMessage.builder();
        // Unlike the other builders, the image URL is passed as given, with no null or empty
        // check.
        imageBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
        // An action is attached only when a click URL exists; it carries no button, and the
        // primary label is not read.
        if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
            Action.Builder actionBuilder = Action.builder();
            actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
            imageBuilder.setAction(actionBuilder.build());
        }
        return imageBuilder.build(campaignMetadata,null);
    }

    /**
     * Builds a banner; unlike the modal, it never reads button labels, so its action is at most a
     * bare click URL.
     */
    static BannerMessage buildBanner(Text title, Text body, FontFamily font, String backgroundColor, IAMMessage messageData, CampaignMetadata campaignMetadata) {
        BannerMessage.Builder bannerBuilder = BannerMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);
        if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
            bannerBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
        }
        if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
            Action.Builder actionBuilder = Action.builder();
            actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
            bannerBuilder.setAction(actionBuilder.build());
        }
        return bannerBuilder.build(campaignMetadata,null);
    }

    /**
     * Mirrors buildBanner step for step on the right-to-left banner builder, so a change to either
     * method applies to both only if it is made in both.
     */
    static BannerRTLMessage buildBannerRTL(Text title, Text body, FontFamily font, String backgroundColor, IAMMessage messageData, CampaignMetadata campaignMetadata) {
        BannerRTLMessage.Builder bannerRTLBuilder = BannerRTLMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);
        if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
            bannerRTLBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
        }
        if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
            Action.Builder actionBuilder = Action.builder();
            actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
            bannerRTLBuilder.setAction(actionBuilder.build());
        }
        return bannerRTLBuilder.build(campaignMetadata,null);
    }

    /**
     * Builds a coupon, which gets no Action at all: the call-to-action is styled through
     * ctaLabelColor and ctaBgColor, and the primary and secondary button fields are not read.
     */
    static CouponMessage buildCoupon(Text title, Text body, FontFamily font, FontFamily couponFont, String backgroundColor, IAMMessage messageData,String ctaLabelColor,String ctaBgColor,CampaignMetadata campaignMetadata) {
        // The body text is stored as the coupon's description rather than as a body.
        CouponMessage.Builder couponBuilder = CouponMessage.builder().setTitle(title).setDescription(body);
        couponBuilder.setCtaBgColor(ctaBgColor);
        couponBuilder.setCtaLabelColor(ctaLabelColor);
        couponBuilder.setFont(font);
        couponBuilder.setBackgroundHexColor(backgroundColor);
        if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
            couponBuilder.setImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
        }

        // A missing or empty coupon code leaves the code unset instead of storing an empty string.
        if (messageData.getCouponCode() != null && !messageData.getCouponCode().isEmpty()) {
            couponBuilder.setCouponCode(messageData.getCouponCode());
        }

        return couponBuilder.build(campaignMetadata,null);
    }

    /**
     * Builds a card with up to two independent buttons, each styled by its own pair of label and
     * background colors.
     */
    static CardMessage buildCard(Text title, Text body, FontFamily font, String backgroundColor, IAMMessage messageData, String primaryActionLabelColor,String primaryActionBgColor,String secondaryActionLabelColor,String secondaryActionBgColor,CampaignMetadata campaignMetadata) {
        CardMessage.Builder cardBuilder = CardMessage.builder().setTitle(title).setBody(body).setFont(font).setBackgroundHexColor(backgroundColor);
        // The main image fills the portrait slot and the background image fills the landscape
        // slot, each only when present.
        if (messageData.getImage() != null && !messageData.getImage().isEmpty()) {
            cardBuilder.setPortraitImageData(ImageData.builder().setImageUrl(messageData.getImage()).build());
        }
        if (messageData.getBackgroundImage() != null && !messageData.getBackgroundImage().isEmpty()) {
            cardBuilder.setLandscapeImageData(ImageData.builder().setImageUrl(messageData.getBackgroundImage()).build());
        }
        // Primary and secondary actions are checked separately, so a card may carry only a
        // secondary action; as in buildModal, each button needs a label while its URL stays
        // optional.
        if (messageData.getPrimaryButtonLabel() != null && !messageData.getPrimaryButtonLabel().isEmpty()) {
            Action.Builder actionBuilder = Action.builder();
            if (messageData.getPrimaryButtonOnClick() != null && !messageData.getPrimaryButtonOnClick().isEmpty()) {
                actionBuilder.setActionUrl(messageData.getPrimaryButtonOnClick());
            }
            actionBuilder.setButton(Button.builder().setText(Text.builder().setText(messageData.getPrimaryButtonLabel()).setHexColor(primaryActionLabelColor).build()).setButtonHexColor(primaryActionBgColor).build());
            cardBuilder.setPrimaryAction(actionBuilder.build());
        }
        if (messageData.getSecondaryButtonLabel() != null && !messageData.getSecondaryButtonLabel().isEmpty()) {
            Action.Builder actionBuilder = Action.builder();
            if (messageData.getSecondaryButtonOnClick() != null && !messageData.getSecondaryButtonOnClick().isEmpty()) {
                actionBuilder.setActionUrl(messageData.getSecondaryButtonOnClick());
            }
            actionBuilder.setButton(Button.builder().setText(Text.builder().setText(messageData.getSecondaryButtonLabel()).setHexColor(secondaryActionLabelColor).build()).setButtonHexColor(secondaryActionBgColor).build());
            cardBuilder.setSecondaryAction(actionBuilder.build());
        }
        return cardBuilder.build(campaignMetadata,null);
    }

}
