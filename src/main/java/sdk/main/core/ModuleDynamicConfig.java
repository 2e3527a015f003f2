package sdk.main.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the dynamic config values that SharedPref keeps as one JSON object.
 */
class ModuleDynamicConfig extends ModuleBase {

    ModuleDynamicConfig(CoreInternal coreInternal) {
        super(coreInternal);
    }

    /**
     * The value under key, or null when there is none or the stored values cannot be read.
     */
    Object getValue(String key) {
        // The whole stored object is parsed again on every call.
        String values = _int.config_.sharedPref.getDynamicConfigValues();
        if (values == null || values.isEmpty()) {
            return null;
        }
        try {
            // A key holding JSON null returns JSONObject.NULL, not null. Other values come back as
            // org.json types.
            return new JSONObject(values).opt(key);
        } catch (JSONException e) {
            _int.L.e("[ModuleDynamicConfig] stored values are unreadable: " + e.getMessage());
            return null;
        }
    }
}
