/*
 * Parses one waterfall entry from its JSON, copying every params value as a string into its own
 * map. All four keys are required, so an entry missing any of them throws and no partial object is
 * built.
 */
package jp.lorlevik.fluctsdk.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad network's entry in the creative config: the adapter class, its place in the waterfall,
 * the parameters handed to the adapter and the URL that counts its impression.
 */
public class Creative {

    private final String className;
    private final int priority;
    private final Map<String, String> params = new HashMap<>();
    private final String impressionUrl;

    /**
     * Throws JSONException when class_name, priority, params or impression_url is missing.
     */
    Creative(JSONObject json) throws JSONException {
        className = json.getString("class_name");
        priority = json.getInt("priority");
        JSONObject jsonParams = json.getJSONObject("params");
        Iterator<String> keys = jsonParams.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // org.json's getString coerces values that are not strings, so a numeric param such as
            // 5 arrives as the text 5.
            params.put(key, jsonParams.getString(key));
        }
        impressionUrl = json.getString("impression_url");
    }

    public String getClassName() {
        return className;
    }

    public int getPriority() {
        return priority;
    }

    public Map<String, String> getParams() {
        // Returns the internal map itself rather than a copy.
        return params;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }
}
