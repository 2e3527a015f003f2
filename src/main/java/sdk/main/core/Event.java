/*
 * Converts an event between its fields and the JSON object that SharedPref keeps. toJSON writes
 * key, timestamp, each non-null segmentation map under its own name, and the user details;
 * fromJSON reads the same names back and leaves a map null when its name is absent.
 */
package sdk.main.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * A recorded event as SharedPref stores it. Each segmentation map is kept under its own JSON key,
 * so values come back with the type they were recorded with.
 */
class Event {
    private static final String KEY = "key";
    private static final String TIMESTAMP = "timestamp";
    private static final String USER_DETAILS = "user_details";

    String key;
    Map<String, String> segmentation;
    Map<String, Integer> segmentationInt;
    Map<String, Double> segmentationDouble;
    Map<String, Long> segmentationLong;
    Map<String, Boolean> segmentationBoolean;
    Map<String, JSONObject> segmentationObject;
    Map<String, JSONArray> segmentationArray;
    UserDetails userDetails;
    long timestamp;

    /**
     * A null instant leaves timestamp at 0; fromJSON passes null and then sets the timestamp from
     * the JSON.
     */
    Event(UtilsTime.Instant instant) {
        if (instant != null) {
            timestamp = instant.timestampMs;
        }
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // If a put throws, the error is logged and the returned object keeps only the fields
        // written before it.
        try {
            json.put(KEY, key);
            json.put(TIMESTAMP, timestamp);
            putMap(json, "segmentation", segmentation);
            putMap(json, "segmentation_int", segmentationInt);
            putMap(json, "segmentation_double", segmentationDouble);
            putMap(json, "segmentation_long", segmentationLong);
            putMap(json, "segmentation_boolean", segmentationBoolean);
            putMap(json, "segmentation_object", segmentationObject);
            putMap(json, "segmentation_array", segmentationArray);
            if (userDetails != null) {
                json.put(USER_DETAILS, userDetails.toJSON());
            }
        } catch (JSONException e) {
            CoreInternal.sharedInstance().L.e("[Event] could not write event " + key + ": " + e.getMessage());
        }
        return json;
    }

    /**
     * Null for JSON without a key.
     */
    static Event fromJSON(JSONObject json) {
        // With a null fallback, optString yields null when "key" is absent; an empty key is
        // rejected as well.
        String key = json.optString(KEY, null);
        if (key == null || key.isEmpty()) {
            return null;
        }
        Event event = new Event(null);
        event.key = key;
        // A missing or unreadable timestamp reads as 0.
        event.timestamp = json.optLong(TIMESTAMP);
        event.segmentation = readMap(json, "segmentation", String.class);
        event.segmentationInt = readMap(json, "segmentation_int", Integer.class);
        event.segmentationDouble = readMap(json, "segmentation_double", Double.class);
        event.segmentationLong = readMap(json, "segmentation_long", Long.class);
        event.segmentationBoolean = readMap(json, "segmentation_boolean", Boolean.class);
        event.segmentationObject = readMap(json, "segmentation_object", JSONObject.class);
        event.segmentationArray = readMap(json, "segmentation_array", JSONArray.class);
        JSONObject userDetails = json.optJSONObject(USER_DETAILS);
        if (userDetails != null) {
            event.userDetails = new UserDetails(userDetails);
        }
        return event;
    }

    private static void putMap(JSONObject json, String name, Map<String, ?> map) throws JSONException {
        if (map != null) {
            // Absent maps are left out of the JSON rather than written as empty objects, so they
            // come back null.
            json.put(name, new JSONObject(map));
        }
    }

    /**
     * Returns null when name is absent; otherwise it returns a new map holding only the entries
     * whose value is, or converts to, type.
     */
    private static <V> Map<String, V> readMap(JSONObject json, String name, Class<V> type) {
        JSONObject object = json.optJSONObject(name);
        if (object == null) {
            return null;
        }
        Map<String, V> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object value = object.opt(k);
            // JSON numbers may come back as a different Number class than the one written, so they
            // are converted to the requested type. For example, 7 read for Long becomes 7L, and
            // 2.9 read for Integer becomes 2.
            if (type == Integer.class && value instanceof Number) {
                value = ((Number) value).intValue();
            } else if (type == Long.class && value instanceof Number) {
                value = ((Number) value).longValue();
            } else if (type == Double.class && value instanceof Number) {
                value = ((Number) value).doubleValue();
            }
            // Entries of any other type are dropped, such as a string under segmentation_int, a
            // number under segmentation, or a JSON null anywhere.
            if (type.isInstance(value)) {
                map.put(k, type.cast(value));
            }
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Event)) return false;
        Event other = (Event) o;
        // Compares key, timestamp and the string, int, double, long and boolean maps; the object
        // and array maps and userDetails take no part.
        return timestamp == other.timestamp
                && Objects.equals(key, other.key)
                && Objects.equals(segmentation, other.segmentation)
                && Objects.equals(segmentationInt, other.segmentationInt)
                && Objects.equals(segmentationDouble, other.segmentationDouble)
                && Objects.equals(segmentationLong, other.segmentationLong)
                && Objects.equals(segmentationBoolean, other.segmentationBoolean);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal events get equal hash codes.
        return Objects.hash(key, timestamp, segmentation);
    }
}
