package sdk.main.core;

import org.json.JSONObject;

/**
 * Details of the user an event belongs to, kept as the JSON they came in.
 */
public class UserDetails<T> {
    private final JSONObject details;

    public UserDetails() {
        this(new JSONObject());
    }

    public UserDetails(JSONObject details) {
        this.details = details;
    }

    /**
     * Returns the held object itself, not a copy.
     */
    public JSONObject toJSON() {
        return details;
    }
}
