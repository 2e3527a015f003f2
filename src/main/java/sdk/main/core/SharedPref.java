/*
 * Keeps the SDK's local state in two Android SharedPreferences files: a main store for queued
 * requests, events, config strings, install referrer and in-app messages, and a push store for
 * consent, cached push delivery/click/rejection records, push-cache messages and messaging
 * settings. Instance methods work on the two handles opened in the constructor, while the static
 * methods reopen the push store from a Context on each call, so they can run before an instance
 * exists. Requests and events are kept as one string joined with ":::" and are rewritten in full
 * on every change, dropping the oldest entry first when a count cap or the configured total file
 * size is reached. Push-cache messages and in-app messages are stored as Gson JSON maps.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

class SharedPref {
    ModuleLog L;
    private final static String PREFERENCES = "INTRACK_STORE";
    private final static String PREFERENCES_PUSH = "ir.[Intrack].android.api.messaging";
    private final static String CONSENT_GCM_PREFERENCES = "ir.[Intrack].android.api.messaging.consent.gcm";
    private final static String DELIMITER = ":::";
    private final static String CONNECTIONS_PREFERENCE = "CONNECTIONS";
    private final static String EVENTS_PREFERENCE = "EVENTS";
    private final static String STAR_RATING_PREFERENCE = "STAR_RATING";
    private final static String CACHED_ADVERTISING_ID = "ADVERTISING_ID";
    private final static String DYNAMIC_CONFIG_VALUES = "DYNAMIC_CONFIG";
    private final static String CACHED_PUSH_MESSAGING_MODE = "PUSH_MESSAGING_MODE";
    private final static String CACHED_PUSH_MESSAGING_PROVIDER = "PUSH_MESSAGING_PROVIDER";
    private final static String CACHED_DELIVERY_PUSH_EVENTS = "CACHED_DELIVERY_PUSH_EVENTS";
    private final static String CACHED_CLICKED_PUSH_EVENTS = "CACHED_CLICKED_PUSH_EVENTS";
    private final static String CACHED_REJECTED_PUSH_EVENTS = "CACHED_REJECTED_PUSH_EVENTS";
    private final static String LATEST_PUSH_CHANNEL_ID = "LATEST_PUSH_CHANNEL_ID";
    private final static String PUSH_TOKEN_DATE = "PUSH_TOKEN_DATE";
    private final static String CACHED_PUSH_MESSAGES = "CACHED_PUSH_MESSAGES";
    private final static String INSTALL_REFERRER = "referrer";
    private final static String CACHED_DELIVERY_CUSTOM_CHANNEL = "CACHED_DELIVERY_CUSTOM_CHANNEL";
    private final static String CACHED_CLICKED_CUSTOM_CHANNEL = "CACHED_CLICKED_CUSTOM_CHANNEL";
    private final static String IN_APP_MESSAGES = "IN_APP_MESSAGES";
    private final static String APP_INSTALL_EVENT_RECORDED = "APP_INSTALL_EVENT_RECORDED";
    private final static int MAX_EVENTS = 100;
    /**
     * Not final, so other code in the package can change the request cap that
     * isConnectionEvictionNeeded checks.
     */
    static int MAX_REQUESTS = 1000;
    private final static int MAX_IAMESSAGE_PER_USER = 10;
    private final SharedPreferences preferences_;
    private final SharedPreferences preferencesPush_;
    private static final Gson gson = new Gson();
    private final String appFileDirPath;

    /**
     * Throws when context is null; the main and push stores and the app data directory used for
     * file-size checks are all resolved here.
     */
    SharedPref(Context context, ModuleLog logModule) {
        if (context == null) {
            throw new IllegalArgumentException("must provide valid context");
        }
        preferences_ = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferencesPush_ = createPreferencesPush(context);
        appFileDirPath = provideAppDirPathFrom(context);
        L = logModule;
    }

    /**
     * Every static push helper goes through this method, so instance and static code read and
     * write the same push file.
     */
    static SharedPreferences createPreferencesPush(Context context){
        return context.getSharedPreferences(PREFERENCES_PUSH, Context.MODE_PRIVATE);
    }

    /**
     * Entries are split on the delimiter, so a stored request must not contain ":::" or it comes
     * back as several entries. An empty stored string gives an empty array rather than one empty
     * entry.
     */
    public String[] connections() {
        String joinedConnStr = preferences_.getString(CONNECTIONS_PREFERENCE, "");
        return joinedConnStr.length() == 0 ? new String[0] : joinedConnStr.split(DELIMITER);
    }

    public String[] events() {
        String joinedEventsStr = preferences_.getString(EVENTS_PREFERENCE, "");
        return joinedEventsStr.length() == 0 ? new String[0] : joinedEventsStr.split(DELIMITER);
    }

    /**
     * Parses each stored string as an Event and silently skips any that fail to parse or yield
     * null. Because addEvent and removeEvents rewrite the store from this list, such entries are
     * dropped at the next write.
     */
    public List<Event> eventsList() {
        String[] array = events();
        List<Event> events = new ArrayList<>(array.length);
        for (String s : array) {
            try {
                Event event = Event.fromJSON(new JSONObject(s));
                if (event != null) {
                    events.add(event);
                }
            } catch (JSONException ignored) {
            }
        }
        // Sorting by ascending timestamp puts the oldest event at index 0, which is what addEvent
        // evicts.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                return Long.compare(e1.timestamp, e2.timestamp);
            }
        });
        return events;
    }

    public boolean isEmptyConnections() {
        return preferences_.getString(CONNECTIONS_PREFERENCE, "").length() == 0;
    }

    /**
     * Null or empty strings are ignored. Only one entry is evicted per call, so with 1000 requests
     * stored, adding one removes the first and the count stays at 1000.
     */
    public synchronized void addConnection(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        List<String> currentLocalConnections = new ArrayList<>(Arrays.asList(connections()));
        if (isConnectionEvictionNeeded(currentLocalConnections.size())) {
            currentLocalConnections.remove(0);
        }
        currentLocalConnections.add(str);
        preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(currentLocalConnections, DELIMITER)).apply();
    }

    /**
     * Removes only the first matching entry and writes back only when something was actually
     * removed.
     */
    public synchronized void removeConnection(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        List<String> connections = new ArrayList<>(Arrays.asList(connections()));
        if (connections.remove(str)) {
            preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(connections, DELIMITER)).apply();
        }
    }

    /**
     * Replaces the whole request queue; a null array leaves the stored queue untouched, while an
     * empty array clears it.
     */
    protected synchronized void replaceConnections(String[] newConns) {
        if (newConns == null) {
            return;
        }
        List<String> connections = new ArrayList<>(Arrays.asList(newConns));
        replaceConnectionsList(connections);
    }

    protected synchronized void replaceConnectionsList(List<String> newConns) {
        if (newConns == null) {
            return;
        }
        preferences_.edit().putString(CONNECTIONS_PREFERENCE, join(newConns, DELIMITER)).apply();
    }

    /**
     * Holds no lock of its own; the public synchronized overload calls it, so direct callers must
     * take care of concurrent read-modify-write. Example: with 100 events stored, the oldest by
     * timestamp is removed before the new one is appended.
     */
    void addEvent(Event event) {
        List<Event> currentLocalEvents = eventsList();
        if (isEventEvictionNeeded(currentLocalEvents.size())) {
            currentLocalEvents.remove(0);
        }
        currentLocalEvents.add(event);
        preferences_.edit().putString(EVENTS_PREFERENCE, joinEvents(currentLocalEvents, DELIMITER)).apply();
    }

    void setStarRatingPreferences(String prefs) {
        preferences_.edit().putString(STAR_RATING_PREFERENCE, prefs).apply();
    }

    String getStarRatingPreferences() {
        return preferences_.getString(STAR_RATING_PREFERENCE, "");
    }

    void setDynamicConfigValues(String values) {
        preferences_.edit().putString(DYNAMIC_CONFIG_VALUES, values).apply();
    }

    String getDynamicConfigValues() {
        return preferences_.getString(DYNAMIC_CONFIG_VALUES, "");
    }

    void setCachedAdvertisingId(String advertisingId) {
        preferences_.edit().putString(CACHED_ADVERTISING_ID, advertisingId).apply();
    }

    String getCachedAdvertisingId() {
        return preferences_.getString(CACHED_ADVERTISING_ID, "");
    }

    /**
     * Consent lives in the push store, so getConsentPushNoInit can read it from a Context without
     * an instance.
     */
    void setConsentPush(boolean consentValue) {
        preferencesPush_.edit().putBoolean(CONSENT_GCM_PREFERENCES, consentValue).apply();
    }

    /**
     * Returns false when consent has never been stored.
     */
    Boolean getConsentPush() {
        return preferencesPush_.getBoolean(CONSENT_GCM_PREFERENCES, false);
    }

    Boolean isAppInstallEventRecorded() {
        return preferencesPush_.getBoolean(APP_INSTALL_EVENT_RECORDED, false);
    }

    void appInstallEventRecorded(boolean isRecorded) {
        preferencesPush_.edit().putBoolean(APP_INSTALL_EVENT_RECORDED, isRecorded).apply();
    }

    public static Boolean getConsentPushNoInit(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        return sp.getBoolean(CONSENT_GCM_PREFERENCES, false);
    }

    /**
     * Builds an Event from the given parts, passing null to its constructor, and queues it through
     * addEvent(Event) under this instance's lock.
     */
    public synchronized void addEvent(String key, Map<String, String> segmentation, Map<String, Integer> segmentationInt, Map<String, Double> segmentationDouble, Map<String, Long> segmentationLong, Map<String, Boolean> segmentationBoolean, Map<String, JSONObject> segmentationObject, Map<String, JSONArray> segmentationArray, UserDetails userDetails, long timestamp) {
        Event event = new Event(null);
        event.key = key;
        event.segmentation = segmentation;
        event.segmentationDouble = segmentationDouble;
        event.segmentationLong = segmentationLong;
        event.segmentationInt = segmentationInt;
        event.segmentationBoolean = segmentationBoolean;
        event.segmentationObject = segmentationObject;
        event.segmentationArray = segmentationArray;
        event.timestamp = timestamp;
        event.userDetails = userDetails;
        addEvent(event);
    }

    /**
     * Matching relies on Event equality against freshly parsed copies, and the store is rewritten
     * only when at least one event was removed.
     */
    public synchronized void removeEvents(Collection<Event> eventsToRemove) {
        if (eventsToRemove == null || eventsToRemove.size() <= 0) {
            return;
        }
        List<Event> events = eventsList();
        if (events.removeAll(eventsToRemove)) {
            preferences_.edit().putString(EVENTS_PREFERENCE, joinEvents(events, DELIMITER)).apply();
        }
    }

    /**
     * Each event is serialised with toJSON before joining, the same form that eventsList parses
     * back.
     */
    static String joinEvents(Collection<Event> collection, String delimiter) {
        List<String> strings = new ArrayList<>();
        for (Event e : collection) {
            strings.add(e.toJSON().toString());
        }
        return join(strings, delimiter);
    }

    /**
     * Records are kept as "messageId@date" strings in a set in the push store, so an identical
     * record added twice is kept once.
     */
    public static synchronized void cacheCustomChannelDelivery(String messageId, Long date, Context context) {
        addStringToPreferences(CACHED_DELIVERY_CUSTOM_CHANNEL, String.format("%s@%s", messageId, date), context);
    }

    /**
     * Click records take the form "messageId@url@date".
     */
    public static synchronized void cacheCustomChannelClick(String messageId, String url, Long date, Context context) {
        addStringToPreferences(CACHED_CLICKED_CUSTOM_CHANNEL, String.format("%s@%s@%s", messageId, url, date), context);
    }

    static Set<String> getCachedCustomChannelDelivery(Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_DELIVERY_CUSTOM_CHANNEL, Collections.<String>emptySet());
    }

    static Set<String> getCachedCustomChannelClick(Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_CLICKED_CUSTOM_CHANNEL, Collections.<String>emptySet());
    }

    /**
     * Removing the key makes the getter return an empty set until new records arrive.
     */
    static void clearCachedCustomChannelDelivery(Context context) {
        createPreferencesPush(context).edit().remove(CACHED_DELIVERY_CUSTOM_CHANNEL).apply();
    }

    static void clearCachedCustomChannelClick(Context context) {
        createPreferencesPush(context).edit().remove(CACHED_CLICKED_CUSTOM_CHANNEL).apply();
    }

    /**
     * These static methods lock on the class, not on an instance, so they do not serialise with
     * the synchronized instance methods.
     */
    public static synchronized void cacheEventDelivery(String messageId, Long date, Context context) {
        addStringToPreferences(CACHED_DELIVERY_PUSH_EVENTS, String.format("%s@%s", messageId, date), context);
    }

    public static synchronized void cacheEventRejection(String messageId, Long date, Context context) {
        addStringToPreferences(CACHED_REJECTED_PUSH_EVENTS, String.format("%s@%s", messageId, date), context);
    }

    /**
     * Click records hold the button index between the message id and the date.
     */
    public static synchronized void cacheEventClick(String messageId, String buttonIndex, Long date, Context context) {
        addStringToPreferences(CACHED_CLICKED_PUSH_EVENTS, String.format("%s@%s@%s", messageId, buttonIndex, date), context);
    }

    /**
     * The set returned by getStringSet must not be modified in place, so it is copied, extended
     * and stored as a new set.
     */
    private static void addStringToPreferences(String key, String value, Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        Set<String> stringSet = sp.getStringSet(key, Collections.<String>emptySet());
        Set<String> set = new HashSet<>(stringSet);
        set.add(value);
        sp.edit().putStringSet(key, set).apply();
    }

    static Set<String> getCachedDeliveryEvents(Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_DELIVERY_PUSH_EVENTS, Collections.<String>emptySet());
    }

    static Set<String> getCachedClickedEvents(Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_CLICKED_PUSH_EVENTS, Collections.<String>emptySet());
    }

    static Set<String> getCachedRejectedEvents(Context context) {
        return createPreferencesPush(context).getStringSet(CACHED_REJECTED_PUSH_EVENTS, Collections.<String>emptySet());
    }

    static void clearCachedDeliveryEvents(Context context) {
        createPreferencesPush(context).edit().remove(CACHED_DELIVERY_PUSH_EVENTS).apply();
    }

    static void clearCachedClickedEvents(Context context) {
        createPreferencesPush(context).edit().remove(CACHED_CLICKED_PUSH_EVENTS).apply();
    }

    static void clearCachedRejectedEvents(Context context) {
        createPreferencesPush(context).edit().remove(CACHED_REJECTED_PUSH_EVENTS).apply();
    }

    public static void cacheLastMessagingMode(int mode, Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        sp.edit().putInt(CACHED_PUSH_MESSAGING_MODE, mode).apply();
    }

    /**
     * Returns -1 when no mode has been cached.
     */
    public static int getLastMessagingMode(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        return sp.getInt(CACHED_PUSH_MESSAGING_MODE, -1);
    }

    public static void storeMessagingProvider(int provider, Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        sp.edit().putInt(CACHED_PUSH_MESSAGING_PROVIDER, provider).apply();
    }

    /**
     * Returns 0 when no provider has been stored.
     */
    public static int getMessagingProvider(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        return sp.getInt(CACHED_PUSH_MESSAGING_PROVIDER, 0);
    }

    public static synchronized void setLatestPushChannel(String channelId, Context context){
        SharedPreferences sp = createPreferencesPush(context);
        sp.edit().putString(LATEST_PUSH_CHANNEL_ID, channelId).apply();
    }

    public static synchronized String getLatestPushChannel(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        // Returns null when no channel id has been stored.
        return sp.getString(LATEST_PUSH_CHANNEL_ID, null);
    }

    public static synchronized void setNextPushTokenDate(Long date, Context context){
        SharedPreferences sp = createPreferencesPush(context);
        sp.edit().putLong(PUSH_TOKEN_DATE, date).apply();
    }

    /**
     * Returns 0 when no date has been stored.
     */
    public static synchronized long getNextPushTokenDate(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        return sp.getLong(PUSH_TOKEN_DATE, 0);
    }

    /**
     * Gson returns null for the empty default string, so with nothing stored this gives an empty
     * map; expired entries are filtered out, and any parse or read failure returns null instead.
     */
    public static synchronized HashMap<String, PushAmpCacheMessage> getCachedPushMessages(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        try {
            String json = sp.getString(CACHED_PUSH_MESSAGES, "");
            HashMap<String, PushAmpCacheMessage> hashMap = gson.fromJson(json, new TypeToken<HashMap<String, PushAmpCacheMessage>>(){}.getType());
            HashMap<String, PushAmpCacheMessage> newHashMap = new HashMap<>();
            if (hashMap != null) {
                for(Map.Entry<String, PushAmpCacheMessage> item: hashMap.entrySet()) {
                    if (!item.getValue().isExpired()) {
                        newHashMap.put(item.getKey(), item.getValue());
                    }
                }
            }
            return newHashMap;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the first unexpired message not yet marked shown; HashMap iteration order is
     * unspecified, so which one is returned among several candidates is not fixed. Returns null
     * when none qualify or on any failure.
     */
    public static synchronized PushAmpCacheMessage getACachedPushMessage(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        try {
            String json = sp.getString(CACHED_PUSH_MESSAGES, "");
            HashMap<String, PushAmpCacheMessage> hashMap = gson.fromJson(json, new TypeToken<HashMap<String, PushAmpCacheMessage>>(){}.getType());
            HashMap<String, PushAmpCacheMessage> newHashMap = new HashMap<>();
            if (hashMap != null) {
                for(Map.Entry<String, PushAmpCacheMessage> item: hashMap.entrySet()) {
                    if (!item.getValue().isExpired()) {
                        if (!item.getValue().getShowed()) {
                            return item.getValue();
                        }
                    }
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes when updateIfExist is true or the id is not yet cached; otherwise nothing is stored.
     * Each write rebuilds the map without expired entries, so saving also prunes them. Any failure
     * removes the whole push-cache entry and logs the error.
     */
    public static synchronized void addCachedPushMessage(PushAmpCacheMessage message, Context context, Boolean updateIfExist){
        SharedPreferences sp = createPreferencesPush(context);
        try {
            String json = sp.getString(CACHED_PUSH_MESSAGES, "");
            HashMap<String, PushAmpCacheMessage> hashMap = gson.fromJson(json, new TypeToken<HashMap<String, PushAmpCacheMessage>>(){}.getType());
            if (updateIfExist || hashMap == null || hashMap.get(message.getId()) == null) {
                HashMap<String, PushAmpCacheMessage> newHashMap = new HashMap<>();
                if (hashMap != null) {
                    for(Map.Entry<String, PushAmpCacheMessage> item: hashMap.entrySet()) {
                        if (!item.getValue().isExpired()) {
                            newHashMap.put(item.getKey(), item.getValue());
                        }
                    }
                }
                newHashMap.put(message.getId(), message);
                sp.edit().putString(CACHED_PUSH_MESSAGES, gson.toJson(newHashMap)).apply();
            }
        } catch (Exception e) {
            sp.edit().remove(CACHED_PUSH_MESSAGES).apply();
            CoreInternal.sharedInstance().L.e(e.toString());
        }
    }

    /**
     * When nothing is stored the parsed map is null, so the lookup goes through the catch, logs
     * and returns null. Expired messages are also reported as null.
     */
    public static synchronized PushAmpCacheMessage getCachedPushMessage(String id, Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        try {
            String json = sp.getString(CACHED_PUSH_MESSAGES, "");
            HashMap<String, PushAmpCacheMessage> hashMap = gson.fromJson(json, new TypeToken<HashMap<String, PushAmpCacheMessage>>(){}.getType());
            PushAmpCacheMessage result = hashMap.get(id);
            if (result == null || result.isExpired()) {
                return null;
            }
            return result;
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e(e.toString());
            return null;
        }
    }

    /**
     * Reads the referrer from the main store, while getInstallReferrerStatic reads the same key
     * from the push store, so the two can return different values.
     */
    public synchronized String getInstallReferrer() {
        try {
            if (preferences_ == null){
                return null;
            }
            return preferences_.getString(INSTALL_REFERRER, null);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
        return  null;
    }

    public static synchronized String getInstallReferrerStatic(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        try {
            return sp.getString(INSTALL_REFERRER, null);
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
        return  null;
    }

    /**
     * Removes the referrer from the main store only; deleteInstallReferrerStatic clears the push
     * store's copy.
     */
    public synchronized void deleteInstallReferrer() {
        try {
            if(preferences_ != null) {
                preferences_.edit().remove(INSTALL_REFERRER).apply();
            }
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    public static synchronized void deleteInstallReferrerStatic(Context context) {
        SharedPreferences sp = createPreferencesPush(context);
        try {
            sp.edit().remove(INSTALL_REFERRER).apply();
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("could not read install referrer, error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Trims the caller's map in place by dropping the earliest-inserted keys before saving it
     * under IN_APP_MESSAGES plus the given id. Example: 13 entries gives sizeToRemove 3, so the
     * first three keys go and 10 remain; at exactly 10 the check passes but nothing is removed.
     */
    void setIAMessages(LinkedHashMap<String, IAMMessage> iamMessage, String userORdeviceID) {
        try {
            if (isIAMMessagesEvictionNeeded(iamMessage.size())) {
                Iterator iterator = iamMessage.keySet().iterator();
                int sizeToRemove = iamMessage.size() - MAX_IAMESSAGE_PER_USER;
                while ((sizeToRemove >  0) && iterator.hasNext()){
                    iterator.next();
                    iterator.remove();
                    sizeToRemove--;
                }
            }
            preferences_.edit().putString(IN_APP_MESSAGES + userORdeviceID, gson.toJson(iamMessage)).apply();
        } catch (Exception ignore) {
            CoreInternal.sharedInstance().L.e("Error setting IAMessages");
        }
    }

    /**
     * The read default is the empty string, which Gson parses to null, so an id with no saved
     * messages yields null; parse errors also yield null.
     */
    LinkedHashMap<String, IAMMessage> getIAMessages(String userORdeviceID) {
        try {
            String json = preferences_.getString(IN_APP_MESSAGES + userORdeviceID, "");
            return json == null ? null : gson.fromJson(json, new TypeToken<LinkedHashMap<String, IAMMessage>>(){}.getType());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds the path "<app data dir>/shared_prefs/<name>.xml" and returns its size in KB, e.g.
     * 2048 bytes gives 2.0. Returns -1 when the directory is null, the file does not exist, or an
     * exception occurs.
     */
    private static synchronized double getSharedPrefFileSizeKB(@NonNull String preferencesName, String appFileDirPath) {
        try {
            if (appFileDirPath == null) {
                return -1;
            }
            String sharedPrefFilePath = String.format("%s/shared_prefs/%s.xml", appFileDirPath, preferencesName);
            File sharedPrefXmlFile = new File(sharedPrefFilePath);
            if (!sharedPrefXmlFile.exists()) {
                return -1;
            }
            return sharedPrefXmlFile.length() / 1024.0;
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Returns false when the SDK has no config or the configured limit is not positive. Otherwise
     * it compares the main file's size plus the push file's size, counted only when positive,
     * against the limit in KB.
     */
    private static synchronized boolean isEvictionNeeded(String appFileDirPath) {
        if (CoreInternal.sharedInstance().config_ == null) {
            return false;
        }
        if (CoreInternal.sharedInstance().config_.sdkLocalStorageMaxFileSize > 0) {
            double currentSharedPreferencesFileSize = getSharedPrefFileSizeKB(PREFERENCES, appFileDirPath);
            double currentPushSharedPreferencesFileSize = getSharedPrefFileSizeKB(PREFERENCES_PUSH, appFileDirPath);

            double sumSharedPreferencesFileSize = currentSharedPreferencesFileSize + (currentPushSharedPreferencesFileSize > 0 ? currentPushSharedPreferencesFileSize : 0);
            return sumSharedPreferencesFileSize > CoreInternal.sharedInstance().config_.sdkLocalStorageMaxFileSize;
        }
        return false;
    }

    /**
     * Either reaching the 100-event cap or exceeding the total storage limit triggers eviction of
     * one event.
     */
    private synchronized boolean isEventEvictionNeeded(int currentEventCount) {
        return currentEventCount >= MAX_EVENTS || isEvictionNeeded(appFileDirPath);
    }

    /**
     * Either reaching MAX_REQUESTS or exceeding the total storage limit triggers eviction of one
     * request.
     */
    private synchronized boolean isConnectionEvictionNeeded(int currentConnectionCount) {
        return currentConnectionCount >= MAX_REQUESTS || isEvictionNeeded(appFileDirPath);
    }

    /**
     * Checks only the count; no file-size limit applies to in-app messages.
     */
    private synchronized boolean isIAMMessagesEvictionNeeded(int currentIAMessageCount) {
        return currentIAMessageCount >= MAX_IAMESSAGE_PER_USER;
    }

    /**
     * The parent of the files directory is the app data directory that holds shared_prefs, which
     * getSharedPrefFileSizeKB relies on.
     */
    private static String provideAppDirPathFrom(Context context) {
        return context.getFilesDir().getParent();
    }

    /**
     * Puts the delimiter only between items, so ["a","b"] becomes "a:::b" and an empty collection
     * becomes the empty string that connections() and events() treat as no entries.
     */
    static String join(Collection<String> collection, String delimiter) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        for (String s : collection) {
            builder.append(s);
            i++;
            if (i < collection.size()) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    public synchronized String getPreference(String key) {
        return preferences_.getString(key, null);
    }

    /**
     * A null value removes the key instead of storing null, so getPreference then returns null.
     */
    public synchronized void setPreference(String key, String value) {
        if (value == null) {
            preferences_.edit().remove(key).apply();
        } else {
            preferences_.edit().putString(key, value).apply();
        }
    }

    /**
     * clear() on the editor also drops every other key in the main store, including referrer,
     * config and in-app messages. The push store is cleared too, removing consent and all cached
     * push records.
     */
    synchronized void clear() {
        SharedPreferences.Editor prefsEditor = preferences_.edit();
        prefsEditor.remove(EVENTS_PREFERENCE);
        prefsEditor.remove(CONNECTIONS_PREFERENCE);
        prefsEditor.clear();
        prefsEditor.apply();
        preferencesPush_.edit().clear().apply();
    }
}
