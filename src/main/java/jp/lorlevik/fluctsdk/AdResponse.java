/*
 * Parses one banner config JSON object into values that do not change: a Content pair of HTML and
 * base URL, the display and preload timings, the user agent suffix and an ordered list of
 * AdTransition entries. All parsing happens in the constructor, so no half-built object is ever
 * handed out. A missing required key throws before the instance exists.
 */
package jp.lorlevik.fluctsdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media's banner config as the ad server sends it: the ad's HTML and base URL, how long it shows
 * before the banner rotates, how early the next one loads, the transitions and the user agent suffix.
 */
class AdResponse {

    static class Content {
        private final String html;
        private final String baseUrl;

        Content(String html, String baseUrl) {
            this.html = html;
            this.baseUrl = baseUrl;
        }

        String getHtml() {
            return html;
        }

        String getBaseUrl() {
            return baseUrl;
        }
    }

    /**
     * type 1 slides down, 2 up, 3 right, 4 left; duration in milliseconds.
     */
    static class AdTransition {
        private final int type;
        private final long duration;

        AdTransition(int type, long duration) {
            this.type = type;
            this.duration = duration;
        }

        int getType() {
            return type;
        }

        long getDuration() {
            return duration;
        }
    }

    private final Content content;
    private final String userAgentSuffix;
    private final List<AdTransition> transitions = new ArrayList<>();
    private final int displaySeconds;
    private final long preloadMillis;

    /**
     * Throws JSONException when html or base_url is missing. The other keys are optional.
     */
    AdResponse(JSONObject json) throws JSONException {
        // html and base_url are read first, so a config without them throws before any optional
        // key is looked at.
        content = new Content(json.getString("html"), json.getString("base_url"));
        // When an optional key is absent, org.json supplies its default: an empty suffix, zero
        // display seconds and zero preload millis.
        userAgentSuffix = json.optString("user_agent_suffix");
        displaySeconds = json.optInt("display_seconds");
        preloadMillis = json.optLong("preload_millis");
        JSONArray jsonTransitions = json.optJSONArray("transitions");
        // A missing transitions array leaves the list empty. The null check sits in the loop
        // condition, so that case needs no separate branch.
        for (int i = 0; jsonTransitions != null && i < jsonTransitions.length(); i++) {
            JSONObject transition = jsonTransitions.getJSONObject(i);
            // Unlike the optional top-level keys, each transition must carry both type and
            // duration. One bad entry fails the whole config.
            transitions.add(new AdTransition(transition.getInt("type"), transition.getLong("duration")));
        }
    }

    Content getContent() {
        return content;
    }

    String getUserAgentSuffix() {
        return userAgentSuffix;
    }

    /**
     * Returns the internal list itself, in the order the server sent the entries.
     */
    List<AdTransition> getTransitions() {
        return transitions;
    }

    int getDisplaySeconds() {
        return displaySeconds;
    }

    long getPreloadMillis() {
        return preloadMillis;
    }
}
