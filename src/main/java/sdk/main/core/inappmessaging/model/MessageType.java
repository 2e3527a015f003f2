package sdk.main.core.inappmessaging.model;

/**
 * The layouts an in-app message can be shown in.
 */
public enum MessageType {
    /**
     * Each message class passes exactly one of these to InAppMessage.
     */
    MODAL,
    IMAGE_ONLY,
    BANNER,
    BANNER_RTL,
    CARD,
    COUPON
}
