/*
 * Wraps parsed JSON so callers read each field in one call, getting null, 0 or false for an absent
 * field instead of handling JSONException; only the constructors still throw, on malformed text.
 */
package com.privezo.alto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject with getters that give a default instead of throwing when a key is missing or null.
 */
public class AltoJSONObject extends JSONObject {

    public AltoJSONObject(JSONObject jsonObject) throws JSONException {
        // Reparsing the serialized text gives an object separate from jsonObject, so later changes
        // to either do not reach the other.
        super(jsonObject.toString());
    }

    public AltoJSONObject(String json) throws JSONException {
        super(json);
    }

    /**
     * True if every key is present and not null.
     */
    public boolean areValid(String[] keys) {
        for (String key : keys) {
            // isNull is true both for a missing key and for a JSON null value; an empty keys array
            // gives true.
            if (isNull(key))
                return false;
        }
        return true;
    }

    public String getStringWithCheck(String key) {
        return isNull(key) ? null : optString(key);
    }

    public int getIntWithCheck(String key) {
        return optInt(key, 0);
    }

    public double getDoubleWithCheck(String key) {
        return optDouble(key, 0);
    }

    public Number getNumberWithCheck(String key) {
        Object value = opt(key);
        // A numeric string such as "12" gives null here, because only values already stored as
        // numbers pass the check.
        return value instanceof Number ? (Number) value : null;
    }

    public boolean getBooleanWithCheck(String key) {
        return optBoolean(key, false);
    }

    public JSONObject getJSONObjectWithCheck(String key) {
        return optJSONObject(key);
    }

    public JSONArray getJSONArrayWithCheck(String key) {
        return optJSONArray(key);
    }
}
