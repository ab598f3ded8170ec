/*
 * Turns the ad server's creative config JSON into a CreativeConfig. The top-level keys
 * ignore_local_settings, opportunity_based and creatives are all required, and a missing or
 * mistyped one fails the whole parse with JSONException. A bad single creative is only reported to
 * the optional ParseErrorListener and dropped. Unless the server asks to ignore local settings,
 * creatives whose network is not active in the local settings are then filtered out.
 */
package jp.lorlevik.fluctsdk.internal;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CreativeConfigParser {

    private final LorlevikRewardedVideoSettings settings;

    @Nullable
    private ParseErrorListener listener;

    CreativeConfigParser(LorlevikRewardedVideoSettings settings) {
        this.settings = settings;
    }

    CreativeConfig parse(String jsonBody) throws JSONException {
        JSONObject json = new JSONObject(jsonBody);
        return parseCreatives(
                json.getBoolean("ignore_local_settings"),
                json.getBoolean("opportunity_based"),
                json.getJSONArray("creatives")
        );
    }

    private CreativeConfig parseCreatives(
            boolean ignoreLocalSettings,
            boolean opportunityBased,
            JSONArray jsonCreatives) {
        List<Creative> creatives = new ArrayList<>();
        int jsonCreativesLength = jsonCreatives.length();
        for (int i = 0; i < jsonCreativesLength; i++) {
            // Declared outside the try so the listener receives null when the entry is not an
            // object, and the parsed object when a later check on it fails.
            JSONObject creative = null;
            try {
                creative = jsonCreatives.getJSONObject(i);
                if (isValidClassName(creative.getString("class_name"))) {
                    creatives.add(new Creative(creative));
                } else {
                    // Thrown so that an unknown class name takes the same report-and-skip path as
                    // malformed JSON.
                    throw new JSONException("invalid class_name");
                }
            } catch (JSONException e) {
                if(listener != null) {
                    listener.onParseError(creative, e);
                }
            }
        }

        // Filtering runs after validation, so a valid creative for an inactive network is dropped
        // without any parse error report.
        if(!ignoreLocalSettings) {
            List<Creative> activeCreatives = new ArrayList<>();
            for (Creative creative : creatives) {
                if (settings.isActive(creative.getClassName())) {
                    activeCreatives.add(creative);
                }
            }
            creatives = activeCreatives;
        }

        return new CreativeConfig(
                ignoreLocalSettings,
                opportunityBased,
                creatives
        );
    }

    void setListener(ParseErrorListener listener) {
        this.listener = listener;
    }

    /**
     * Accepts only names exactly equal, case included, to getClassName of some AdNetwork value.
     */
    private boolean isValidClassName(String name) {
        boolean isValid = false;
        for(LorlevikRewardedVideoSettings.AdNetwork network : LorlevikRewardedVideoSettings.AdNetwork.values()) {
            if(name.equals(network.getClassName())) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

    interface ParseErrorListener {

        void onParseError(@Nullable JSONObject creative, Exception e);

    }

}
