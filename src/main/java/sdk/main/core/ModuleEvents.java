/*
 * Records events for the app and for the SDK itself. record checks that init has run and that a
 * key is present, sorts the segmentation values by type into the maps that SharedPref.addEvent
 * stores, then raises the event to each listener in the order they were added. CoreInternal adds
 * moduleIAM as a listener during init.
 */
package sdk.main.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records events: each one is stored through SharedPref and raised to the listeners.
 */
public class ModuleEvents extends ModuleBase {

    public interface InTrackEventListener {
        void onEventRaised(String key, Map<String, Object> segmentation, UserDetails userDetails, UtilsTime.Instant instant, boolean processedSegmentation, boolean isSystemEvent);
    }

    private final List<InTrackEventListener> listeners = new ArrayList<>();

    ModuleEvents(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void addListener(InTrackEventListener listener) {
        listeners.add(listener);
    }

    /**
     * For the SDK's own events.
     */
    void recordSystemEvent(String key, Map<String, ?> segmentation) {
        record(key, segmentation, null, true);
    }

    /**
     * For the app's events; in-app messages with a custom event condition wait for these.
     */
    public void recordEvent(String key, Map<String, ?> segmentation, UserDetails userDetails) {
        record(key, segmentation, userDetails, false);
    }

    /**
     * Nothing is stored or raised when init has not run or when the key is null or empty; both
     * cases only log an error.
     */
    private void record(String key, Map<String, ?> segmentation, UserDetails userDetails, boolean isSystemEvent) {
        if (!_int.isInitialized()) {
            _int.L.e("[ModuleEvents] init must be called before recording event " + key);
            return;
        }
        if (key == null || key.isEmpty()) {
            _int.L.e("[ModuleEvents] an event needs a key");
            return;
        }
        _int.L.d("[ModuleEvents] recording event " + key);
        Map<String, String> strings = new HashMap<>();
        Map<String, Integer> ints = new HashMap<>();
        Map<String, Double> doubles = new HashMap<>();
        Map<String, Long> longs = new HashMap<>();
        Map<String, Boolean> booleans = new HashMap<>();
        Map<String, JSONObject> objects = new HashMap<>();
        Map<String, JSONArray> arrays = new HashMap<>();
        if (segmentation != null) {
            for (Map.Entry<String, ?> entry : segmentation.entrySet()) {
                Object value = entry.getValue();
                // Each value goes to one map by its type, and a Float is widened to double. Any
                // other value, including a Short, a String or null, is stored as its
                // String.valueOf text, so a null value is kept as "null" and a Short 5 as "5".
                if (value instanceof Integer) {
                    ints.put(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    longs.put(entry.getKey(), (Long) value);
                } else if (value instanceof Double || value instanceof Float) {
                    doubles.put(entry.getKey(), ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    booleans.put(entry.getKey(), (Boolean) value);
                } else if (value instanceof JSONObject) {
                    objects.put(entry.getKey(), (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    arrays.put(entry.getKey(), (JSONArray) value);
                } else {
                    strings.put(entry.getKey(), String.valueOf(value));
                }
            }
        }
        // Listeners get a copy of the caller's map with its original value types, not the sorted
        // maps, so later changes to the caller's map do not reach them.
        Map<String, Object> raised = segmentation == null ? null : new HashMap<>(segmentation);
        // One instant serves both the stored timestamp and the listeners, so both see the same
        // time.
        UtilsTime.Instant instant = UtilsTime.getCurrentInstant();
        _int.config_.sharedPref.addEvent(key, strings, ints, doubles, longs, booleans, objects, arrays, userDetails, instant.timestampMs);
        for (InTrackEventListener listener : listeners) {
            // processedSegmentation is always false here, and isSystemEvent tells listeners
            // whether the event came from recordSystemEvent.
            listener.onEventRaised(key, raised, userDetails, instant, false, isSystemEvent);
        }
    }
}
