/*
 * Keeps the in-app messages held for the current user, or for the device id when there is no user
 * id, and persists them through the config's shared preferences. It shows them over the activity
 * that is currently bound. updateMessages merges incoming messages into the insertion-ordered
 * parsedMessages map keyed by message id, drops expired ones, stores the map and then calls
 * flows.processMessages. initFinished creates the flows and display objects and sets isEnabled,
 * and the screen, lifecycle and event entry points check isEnabled first. displayProperMessage
 * registers display callbacks that record system events, then count down or remove the shown
 * message and store the map again; buildMessage turns a stored message into a displayable one.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sdk.main.core.inappmessaging.FontFamily;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CampaignMetadata;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.Text;
import sdk.main.core.inappmessaging.model.message.IAMMessage;
import sdk.main.core.inappmessaging.model.message.Theme;

/**
 * Also registered as an event listener, so raised events reach onEventRaised and, once enabled,
 * are forwarded to flows.
 */
public class ModuleIAM extends ModuleBase implements ModuleEvents.InTrackEventListener {
    // View
    private Activity currentlyBoundActivity;
    /**
     * Returns the field itself, not a copy, so callers see later changes and can modify it;
     * processStoredMessages replaces the field with a new map, which leaves earlier references
     * pointing at the old map.
     */
    public @NonNull
    Map<String, IAMMessage> getParsedMessages() {
        return parsedMessages; }
    /**
     * Keyed by message id, with insertion order kept by LinkedHashMap; it is changed by
     * updateMessages, processStoredMessages and the display callbacks, and is written to storage
     * by storeMessages after each change.
     */
    LinkedHashMap<String, IAMMessage> parsedMessages = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    /**
     * Created only in initFinished, and only when config.application is non-null; the resume and
     * pause callbacks check it for null before using it.
     */
    private InAppMessagingDisplay inAppMessagingDisplay;
    /**
     * Created in initFinished before isEnabled is set, so every call made behind an isEnabled
     * check finds it non-null.
     */
    private ModuleIAMFlows flows;

    /**
     * Set to true only at the end of initFinished's inner branch, after stored messages are loaded
     * and MqttController is initialised.
     */
    boolean isEnabled = false;

    ModuleLog L;

    public static class IAM {

    }

    /**
     * Created in the constructor; the IAM type shown here has no members.
     */
    final IAM iamInterface;

    //internal keys of events
    final static String IMPRESSION_EVENT_KEY = "IN_APP_DELIVERED";
    /**
     * Each of these keys is passed to recordSystemEvent with an "id" entry; click also adds
     * "actionUrl", dismiss adds "dismissType" and failure adds "reason".
     */
    final static String CLICK_EVENT_KEY = "IN_APP_CLICK";
    final static String DISMISS_EVENT_KEY = "IN_APP_CLOSED";
    final static String FAILED_EVENT_KEY = "IN_APP_VIEW_FAILED";
    final static String RECEIVED_EVENT_KEY = "IN_APP_RECEIVED";

    /**
     * Only wires the logger and the interface object; flows, the display and enabling are set up
     * later in initFinished.
     */
    ModuleIAM(CoreInternal coreInternal, Config config) {
        super(coreInternal);
        this.L = coreInternal.L;
        iamInterface = new IAM();

    }

    /**
     * Rebuilds parsedMessages from storage for the current user, or for the device id when there
     * is no user id. Messages whose end date is already past are left out; one with no end date
     * is kept. Any failure is only logged; parsedMessages may then stay the fresh empty map and
     * nothing gets displayed.
     */
    private void processStoredMessages() {
        try {
            String uid = this._int.getUserId() == null? this._int.getDeviceID():this._int.getUserId();
            assert _int.config_.sharedPref != null;
            // The stored map may be null, which the check below turns into an empty
            // parsedMessages.
            LinkedHashMap<String, IAMMessage> messagesList = _int.config_.sharedPref.getIAMessages(uid);
            // Replaced before the loop so messages loaded for a previous user or device id never
            // carry over after the id changes.
            parsedMessages = new LinkedHashMap<>();
            if(messagesList != null) {
                L.d("[ModuleIAM] we have totally" + messagesList.size() + "messages");
                // The kept test is strictly greater, so a message whose end date equals now, or is
                // one millisecond before it, is left out.
                long now = CoreProxy.getCurrentTimeMs();
                for(Map.Entry<String, IAMMessage> entry: messagesList.entrySet()) {
                    String messageId = entry.getKey();
                    IAMMessage message = entry.getValue();
                    if(message.getEndDate() == null || message.getEndDate().getTime() > now) {
                        parsedMessages.put(messageId, message);
                    }
                }
            }
            L.d("[ModuleIAM] we have " + parsedMessages.size() + " stored message");
            // Runs even when nothing was loaded, so flows also sees the empty set.
            processMessages();
        }catch (Exception e) {
            L.d("[ModuleIAM] processStoredMessages faced with error : "+e.getMessage());
        }
    }

    /**
     * Like the overloads below, ignored until initFinished sets isEnabled, because flows does not
     * exist before then.
     */
    public void customNavigatedTo(String customScreen) {
        if(isEnabled){
            flows.customNavigatedTo(customScreen);
        }
    }

    /**
     * initFinished calls this with a null parameter map to record its start page.
     */
    public void customNavigatedTo(String customScreen, Map<String, Object> dynamicParameters) {
        if(isEnabled){
            flows.customNavigatedTo(customScreen, dynamicParameters);
        }
    }

    /**
     * Same delegation, with the screen given by a string key; the next two overloads take an
     * Activity or a Fragment instead.
     */
    public void updateScreenData(String key, Map<String, Object> dynamicParameters) {
        if(isEnabled){
            flows.updateScreenData(key, dynamicParameters);
        }
    }


    public void updateScreenData(Activity key, Map<String, Object> dynamicParameters) {
        if(isEnabled){
            flows.updateScreenData(key, dynamicParameters);
        }
    }
    public void updateScreenData(Fragment key, Map<String, Object> dynamicParameters) {
        if(isEnabled){
            flows.updateScreenData(key, dynamicParameters);
        }
    }




    /**
     * Reads the storage key from _int, not from the parameter, so _int's user id must already hold
     * the new value for that user's messages to load; synchronized with updateMessages so a reload
     * and a merge cannot interleave.
     */
    synchronized void updateUserId(String userId) {
        MqttController.INSTANCE.updateUserId(userId);
        processStoredMessages();
    }




    /**
     * Parses a JSON array into a list and hands it to the list overload; a parse error is caught
     * and logged and leaves parsedMessages unchanged. For example, "[]" parses to an empty list,
     * which the list overload rejects with an error log.
     */
    synchronized void updateMessages(String _messages) {
        if(!_int.isInitialized()) {
            L.e("[Intrack].init must be called before updateMessages");
            return;
        }
        if(_messages == null || _messages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            ArrayList<IAMMessage> newMessages = gson.fromJson(
                    _messages, new TypeToken<ArrayList<IAMMessage>>() {}.getType()
            );
            updateMessages(newMessages);
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Merges rather than replaces: ids already held are overwritten, ids not mentioned stay as
     * they are.
     */
    synchronized void updateMessages(List<IAMMessage> _messages) {
        if(!_int.isInitialized()) {
            L.e("Intrack].init must be called before updateMessages");
            return;
        }
        if(_messages == null || _messages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            if(L.logEnabled())
                L.d("[ModuleIAM] receive [" + _messages.size()+ "] new messages");
            long now = CoreProxy.getCurrentTimeMs();
            for (IAMMessage m: _messages) {
                // Null entries in the list are skipped without affecting the rest.
                if(m == null)
                    continue;
                // iam id handle
                String messageId = m.getId();
                if (messageId == null) {
                    // fall back to the current time in milliseconds
                    messageId = String.valueOf(new Date().getTime());
                    // Written back into the message so the stored copy and the campaign metadata
                    // built from it carry the same id.
                    m.setId(messageId);
                }
                // Resending a message whose end date is past also removes any copy already held
                // under that id.
                if( m.getEndDate() != null && m.getEndDate().getTime() < now ) {
                    parsedMessages.remove(messageId);
                    continue;
                }
                // RECEIVED is recorded only for ids not yet held, so resending an id replaces the
                // stored message, including its show count, without recording a second receipt.
                if(!parsedMessages.containsKey(messageId)) {
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("id", messageId);
                    this._int.events().recordSystemEvent(RECEIVED_EVENT_KEY, eventData);
                }
                parsedMessages.put(messageId, m);
            }
            L.d("[ModuleIAM] we have totally " +parsedMessages.size()+ " message");
            // Stored before processing, so storage already reflects the merged map when flows acts
            // on it.
            storeMessages();
            processMessages();
        } catch (Exception e) {
            L.e("[ModuleIAM] updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Uses the same user-id-or-device-id key as processStoredMessages, so reads and writes go to
     * the same slot.
     */
    protected void storeMessages() {
        String uid = this._int.getUserId() == null? this._int.getDeviceID():this._int.getUserId();
        assert _int.config_.sharedPref != null;
        _int.config_.sharedPref.setIAMessages(parsedMessages, uid);
    }
    private void processMessages() {
        flows.processMessages();
    }

    /**
     * Only informs MqttController; unlike updateUserId, parsedMessages is not reloaded here.
     */
    @Override
    void deviceIdChanged() {
        MqttController.INSTANCE.updateDeviceId(this._int.getDeviceID());
    }

    //**************
    //Module Life Cycle
    //**************

    @Override
    public void initFinished(Config config) {
        // Enabling needs three things: no temporary device id mode, API level 21 or higher, and
        // in-app messaging turned on in the config.
        if (!_int.connectionQueue_.getDeviceId().temporaryIdModeEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ((config.enableInAppMessaging))) {
            L.v("[ModuleIAM] Initialising");
            if(config.autoTrackingUseShortName) {
                L.d("[ModuleIAM] Enabling automatic view tracking short names");
            }
            // Must exist before processStoredMessages below, which ends by calling
            // flows.processMessages.
            flows = new ModuleIAMFlows(this);
            // With no application object, flows exists but isEnabled stays false, so every guarded
            // entry point stays a no-op.
            if (config.application !=null && config.enableInAppMessaging) {
                inAppMessagingDisplay = InAppMessagingDisplay.injectedInit(config.application);
                if(config.inAppListner != null)
                    inAppMessagingDisplay.setListener(config.inAppListner);
                processStoredMessages();
                assert config.context != null;
                MqttController.INSTANCE.init(config.context.getApplicationContext());
                MqttController.INSTANCE.initIAM();
                isEnabled = true;
                // Without automatic activity and fragment tracking, a navigation to a fixed
                // start-page name is recorded so flows is given a screen from the start.
                if(!config.inAppMessagingActivityAndFragmentAutoTracking) {
                    L.d("[ModuleIAMFlows] screenTracking is off, so we add a starting page");
                    customNavigatedTo("[INT]_START_PAGE", null);
                }
            }
        }
    }

    //**************
    //Activity lifecycle callbacks
    //**************
    @Override
    public void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each lifecycle callback is forwarded to flows only while enabled.
        if(isEnabled)
            flows.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void callbackOnActivityStarted(Activity activity) {
        if(isEnabled)
            flows.onActivityStarted(activity);
    }

    @Override
    public void callbackOnActivityResumed(Activity activity) {
        // The resumed activity becomes the host that displayProperMessage draws on; the display
        // object and MqttController are told about the resume as well.
        if(isEnabled){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if(activity != null) {
                    currentlyBoundActivity = activity;
                    flows.onActivityResumed(activity);
                }
                if (inAppMessagingDisplay != null) {
                    inAppMessagingDisplay.onActivityResumed(activity);
                }
                MqttController.INSTANCE.onActivityResume();
            }
        }
    }

    @Override
    public void callbackOnActivityPaused(Activity activity) {
        // The paused activity also stays bound until another activity resumes or starts, or it is
        // destroyed.
        if(isEnabled){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if(activity != null) {
                    currentlyBoundActivity = activity;
                    flows.onActivityPaused(activity);
                }
                if (inAppMessagingDisplay != null) {
                    inAppMessagingDisplay.onActivityPaused(activity);
                }
                MqttController.INSTANCE.onActivityPaused();
            }
        }
    }

    @Override
    public void callbackOnActivityStopped(Activity activity) {
        if(isEnabled)
            flows.onActivityStopped(activity);
    }

    @Override
    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle outState) {
        if(isEnabled)
            flows.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void callbackOnActivityDestroyed(Activity activity) {
        // A destroyed activity is no longer a host for messages.
        if(activity == currentlyBoundActivity)
            currentlyBoundActivity = null;
        // The bound activity is cleared above whether or not the module is enabled; only the
        // forwarding to flows depends on isEnabled.
        if(isEnabled)
            flows.onActivityDestroyed(activity);
    }

    /**
     * Separate from callbackOnActivityStarted: this override only binds the activity and does not
     * notify flows.
     */
    @Override
    void onActivityStarted(Activity activity) {
        if(isEnabled) {
            if(activity != null) {
                currentlyBoundActivity = activity;
            }
        }

    }
    //show in app message on top layer
    void displayProperMessage(InAppMessage message) {
        // With nothing bound, it returns without showing, and the message stays in parsedMessages.
        try {
            if(message == null || currentlyBoundActivity == null)
                return;
            // Each callback reads the id from campaign metadata, which buildMessage fills from the
            // stored message id, and uses it to find the entry in parsedMessages.
            inAppMessagingDisplay.displayMessage(currentlyBoundActivity, message, new InAppMessagingDisplayCallbacks() {
                @Override
                public void impressionDetected() {
                    Map<String, Object> eventData = new HashMap<>();
                    assert message.getCampaignMetadata() != null;
                    String messageId = message.getCampaignMetadata().getMessageId();
                    eventData.put("id", messageId);
                    _int.events().recordSystemEvent(IMPRESSION_EVENT_KEY, eventData);
                    IAMMessage m = parsedMessages.get(messageId);
                    if (m != null) {
                        try {
                            m.decreaseShowCount();
                            int remainingShowCount = m.getShowCount();
                            L.i("[ModuleIAM] impressionDetected on message with message data:" + m);
                            if(remainingShowCount <= 0) {
                                parsedMessages.remove(messageId);
                            } else {
                                // Putting back an existing key does not change its position in a
                                // LinkedHashMap, so the order is kept.
                                parsedMessages.put(messageId, m);
                            }
                            // Persisting here keeps the reduced count across restarts.
                            storeMessages();
                        }catch (Exception e) {
                            L.e(
                                    "[ModuleIAM] impressionDetected couldn't remove from parsedMessage" +
                                            e.getMessage()
                            );
                        }
                    } else {
                        L.w("[ModuleIAM] impressionDetected with id" + messageId + " but not found in parsedMessage (" + parsedMessages.size() +" message)");
                    }
                }

                @Override
                public void messageDismissed(InAppMessagingDisplayCallbacks.InAppMessagingDismissType dismissType) {
                    assert message.getCampaignMetadata() != null;
                    String messageId = message.getCampaignMetadata().getMessageId();
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("id", messageId);
                    eventData.put("dismissType", dismissType);
                    _int.events().recordSystemEvent(DISMISS_EVENT_KEY, eventData);
                    IAMMessage m = parsedMessages.get(messageId);
                    if (m != null) {
                        // messages must be removed from parsedMessage
                        // to stop showing them again
                        try {
                            // The count is zeroed on the object too, so any other reference to it
                            // also sees zero showings left.
                            m.setShowCount(0);
                            L.i("[ModuleIAM] try to remove message on messageDismissed event with message data:" + m +"from parsedMessages");
                            parsedMessages.remove(messageId);
                            storeMessages();
                        }catch (Exception e) {
                            L.e(
                                    "[ModuleIAM] messageDismissed couldn't remove from parsedMessage" +
                                            e.getMessage()
                            );
                        }

                    }  else {
                        L.w("[ModuleIAM] messageDismissed with id" + messageId + " but not found in parsedMessage (" + parsedMessages.size() +" message)");
                    }
                }

                @Override
                public void messageClicked(Action action) {
                    assert message.getCampaignMetadata() != null;
                    String messageId = message.getCampaignMetadata().getMessageId();
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("id", messageId);
                    eventData.put("actionUrl", action.getActionUrl());
                    _int.events().recordSystemEvent(CLICK_EVENT_KEY, eventData);
                    IAMMessage m = parsedMessages.get(messageId);
                    if (m != null) {
                        // messages must be removed from parsedMessage
                        // to stop showing them again
                        try {
                            m.setShowCount(0);
                            L.i("[ModuleIAM] try to remove message on messageClicked event with message data:" + m +"from parsedMessages" );
                            parsedMessages.remove(messageId);
                            storeMessages();
                        }catch (Exception e) {
                            L.e("[ModuleIAM] messageClicked couldn't remove from parsedMessage" +
                                    e.getMessage()
                            );
                        }

                    }  else {
                        L.w("[ModuleIAM] messageClicked with id" + messageId + " but not found in parsedMessage (" + parsedMessages.size() +" message)");
                    }
                }

                @Override
                public void displayErrorEncountered(InAppMessagingErrorReason inAppMessagingErrorReason) {
                    Map<String, Object> eventData = new HashMap<>();
                    assert message.getCampaignMetadata() != null;
                    String messageId = message.getCampaignMetadata().getMessageId();
                    eventData.put("id", messageId);
                    eventData.put("reason", inAppMessagingErrorReason);
                    _int.events().recordSystemEvent(FAILED_EVENT_KEY, eventData);
                    IAMMessage m = parsedMessages.get(messageId);
                    if (m != null) {
                        // messages must be removed from parsedMessage
                        // to stop showing them again
                        try {
                            m.setShowCount(0);
                            parsedMessages.remove(messageId);
                            storeMessages();
                        }catch (Exception e) {
                            L.e("[ModuleIAM] displayErrorEncountered couldn't remove from parsedMessage" +
                                    e.getMessage());
                        }


                    }  else {
                        L.w("[ModuleIAM] displayErrorEncountered with id" + messageId
                                + " but not found in parsedMessage" +
                                " ("
                                + parsedMessages.size()
                                +" message)");
                    }

                }
            });
        } catch (Exception e) {
            L.e("[ModuleIAM] displaying message(" + message + ")  got error" + e.getMessage());
        }

    }

    //build the displayable message, falling back to the default theme
    InAppMessage buildMessage(IAMMessage m) {
        // Starts from the configured default theme; the second action's colours and the coupon
        // colours begin as copies of the first action's colours.
        String title_Color = _int.config_.inAppMessageDefaultTheme.titleColor;
        String desc_Color = _int.config_.inAppMessageDefaultTheme.descriptionColor;
        String bgColor = _int.config_.inAppMessageDefaultTheme.bgColor;
        String actionText_Color = _int.config_.inAppMessageDefaultTheme.actionLabelColor;
        String actionBg_Color = _int.config_.inAppMessageDefaultTheme.actionBgColor;
        String actionText_Color2 = actionText_Color;
        String actionBg_Color2 = actionBg_Color;
        String couponCode_Color = actionText_Color;
        String couponCode_Bg_Color = actionBg_Color;
        FontFamily mainFont = _int.config_.inAppMessageDefaultTheme.font;
        FontFamily titleFont = mainFont;
        FontFamily mainMsgFont = mainFont;
        FontFamily couponFont= mainFont;
        // A message with no layout is treated as UNSPECIFIED and built as a card.
        String layout = m.getLayout();
        if(layout == null) {
            layout = "UNSPECIFIED";
        }
        if(m.getTheme() != null) {
            Theme theme = m.getTheme();
            // Flat theme colours count only when non-empty; the nested title, message and coupon
            // colours checked later override them and are tested only for null. For example, a
            // titleColor of "#111111" together with a title colour of "#222222" gives "#222222".
            if(theme.getTitleColor() !=null && !theme.getTitleColor().isEmpty()) {
                title_Color = theme.getTitleColor();
            }
            if(theme.getDescriptionColor() !=null && !theme.getDescriptionColor().isEmpty()) {
                desc_Color = theme.getDescriptionColor();
            }
            if(theme.getActionLabelColor() !=null && !theme.getActionLabelColor().isEmpty()) {
                actionText_Color = theme.getActionLabelColor();
            }
            if(theme.getActionBgColor() !=null && !theme.getActionBgColor().isEmpty()) {
                actionBg_Color = theme.getActionBgColor();
            }
            if(theme.getBgColor() !=null && !theme.getBgColor().isEmpty()) {
                bgColor = theme.getBgColor();
            }
            if(theme.getCtaBackgroundCoupon() !=null && !theme.getCtaBackgroundCoupon().isEmpty()) {
                couponCode_Bg_Color = theme.getCtaBackgroundCoupon();
            }
            if(theme.getCtaFontColorCoupon() !=null && !theme.getCtaFontColorCoupon().isEmpty()) {
                couponCode_Color = theme.getCtaFontColorCoupon();
            }
            // Like the colours, a font the theme leaves out keeps the default.
            if(theme.getFontFamily() != null) {
                mainFont = theme.getFontFamily();
            }
            if(theme.getTitle() != null && theme.getTitle().getFontFamily() != null) {
                titleFont = theme.getTitle().getFontFamily();
            }
            if(theme.getMessage() != null && theme.getMessage().getFontFamily() != null) {
                mainMsgFont = theme.getMessage().getFontFamily();
            }
            if(theme.getCoupon() != null && theme.getCoupon().getFontFamily() != null) {
                couponFont = theme.getCoupon().getFontFamily();
            }
            if(theme.getTitle() != null && theme.getTitle().getColor() != null) {
                title_Color = theme.getTitle().getColor();
            }
            if(theme.getMessage() != null && theme.getMessage().getColor() != null) {
                desc_Color = theme.getMessage().getColor();
            }
            if(theme.getCoupon() != null && theme.getCoupon().getColor() != null) {
                couponCode_Color = theme.getCoupon().getColor();
            }
            // The first action's colour overrides the label colour; a second action sets the
            // second label colour, and with only one action the second copies the first.
            if(theme.getActions() != null && !theme.getActions().isEmpty()) {
                if(theme.getActions().get(0).getColor() != null) {
                    actionText_Color = theme.getActions().get(0).getColor();
                }
                if(theme.getActions().size() > 1) {
                    if(theme.getActions().get(1).getColor() != null) {
                        actionText_Color2 = theme.getActions().get(1).getColor();
                    }

                } else {
                    actionText_Color2 = actionText_Color;
                }
            }
        }
        Text title = Text.builder()
                .setText(m.getTitle())
                .setHexColor(title_Color)
                .setFont(titleFont)
                .build();
        Text body = Text.builder()
                .setText(m.getBody())
                .setHexColor(desc_Color)
                .setFont(mainMsgFont)
                .build();
        // Carries the message id and communication id that the display callbacks read back.
        CampaignMetadata metadata = new CampaignMetadata(m.getId(), m.getCommunicationId(),false);
        InAppMessage message;
        // Layout names match exactly and are case-sensitive, so an unknown value such as "modal"
        // falls through to the card builder.
        switch (layout) {

            // The modal builder receives only the first action's colours.
            case "MODAL": {
                message = IAMMessageBuilderFactory.buildModal(
                        title,
                        body,
                        mainFont,
                        bgColor,
                        m,
                        actionText_Color,
                        actionBg_Color,
                        metadata
                );
            }
            break;
            // Builds from the raw message and metadata; the title, body, fonts and colours
            // prepared above are not passed.
            case "IMAGE_ONLY": {
                message = IAMMessageBuilderFactory.buildImageOnly(m,metadata);
            }
            break;
            case "BANNER": {
                message = IAMMessageBuilderFactory.buildBanner(title, body, mainFont, bgColor, m, metadata);
            }
            break;
            case "BANNER_RTL": {
                message = IAMMessageBuilderFactory.buildBannerRTL(title, body, mainFont, bgColor, m, metadata);
            }
            break;

            // The only builder that receives the coupon font and coupon colours.
            case "COUPON": {
                message = IAMMessageBuilderFactory.buildCoupon(title, body, mainFont, couponFont, bgColor, m, couponCode_Color, couponCode_Bg_Color, metadata);
            }
            break;
            case "UNSPECIFIED":
            default: {
                message = IAMMessageBuilderFactory.buildCard(
                        title, body, mainFont,
                        bgColor,
                        m,
                        actionText_Color,
                        actionBg_Color,
                        actionText_Color2,
                        actionBg_Color2, metadata
                );
            }
        }
        return message;
    }





    @Override
    public void onEventRaised(@NonNull String eventKey, @Nullable Map<String, Object> segmentation, @Nullable UserDetails userDetails, @NonNull UtilsTime.Instant timestamp, boolean isMappedSegmentation, boolean isStrictEvent) {
        // Events raised before initFinished enables the module are ignored and not queued.
        if(!isEnabled) {
            return;
        }
        flows.onEventRaised(eventKey, segmentation, userDetails, timestamp, isMappedSegmentation, isStrictEvent);
    }
}
