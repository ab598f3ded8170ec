/*
 * Builds the JSON text for one report event: a ReportEventBuilder is created with the event type,
 * then chained setters each add one or two keys to a single JSONObject, and build() wraps that
 * object in a ReportEvent whose toJson() renders it. Every setter goes through put, which uses
 * putOpt, so a null argument adds no key and leaves any earlier value for that key in place. The
 * setters that read from an object argument throw NullPointerException when that argument is null,
 * except setAdvertisingInfo, which skips its keys instead.
 */
package jp.lorlevik.fluctsdk.internal.report;

import org.json.JSONException;
import org.json.JSONObject;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.fluctsdk.internal.AdvertisingInfo;
import jp.lorlevik.fluctsdk.internal.Creative;
import jp.lorlevik.fluctsdk.internal.MediationAdapter;

/**
 * One event of a rewarded video's life, as the ad server takes it: a JSON object.
 */
public class ReportEvent {

    /**
     * Each constant's name, as toString() gives it, becomes the "event" value, so renaming a
     * constant changes what is sent; REQUEST_ADNW, for example, is sent as "REQUEST_ADNW".
     */
    public enum ReportEventType {
        REQUEST_LORLEVIK,
        NO_CONTENT,
        FAILED_REQUEST,
        FAILED_MAKE_AD_CONFIG,
        FAILED_MAKE_ADAPTERS,
        CREATIVE_PARSE_ERROR,
        REQUEST_ADNW,
        READY,
        FAILED_READY,
        NOFILL,
        START,
        COMPLETE,
        FAILED_PLAY,
        CLOSE,
        CLICK,
        CRASH
    }

    /**
     * Holds the text to pass to setAdFormat, which takes a String rather than this enum:
     * REWARDED_VIDEO gives "rewarded_video".
     */
    public enum AdFormat {
        REWARDED_VIDEO("rewarded_video");

        private final String value;

        AdFormat(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * This is the builder's own object, not a copy, so setters called on the builder after build()
     * still change this event.
     */
    private final JSONObject json;

    private ReportEvent(JSONObject json) {
        this.json = json;
    }

    /**
     * Package-private, so only code in the report package can render an event; the text reflects
     * the object as it is at call time.
     */
    String toJson() {
        return json.toString();
    }

    /**
     * Null values leave their keys out.
     */
    public static class ReportEventBuilder {
        /**
         * Every setter writes to this one object; a key set twice keeps the last non-null value.
         */
        private final JSONObject json = new JSONObject();

        /**
         * The "event" key is put first, so a built event always carries its type even if no setter
         * is called.
         */
        public ReportEventBuilder(ReportEventType type) {
            put("event", type.toString());
        }

        /**
         * putOpt skips the key when the value is null, which is how null arguments drop out; it
         * returns this so the public setters can chain on it.
         */
        private ReportEventBuilder put(String key, Object value) {
            try {
                json.putOpt(key, value);
            } catch (JSONException e) {
                // only a non-finite number throws, and none is put
            }
            return this;
        }

        public ReportEventBuilder setGroupId(String groupId) {
            return put("group_id", groupId);
        }

        public ReportEventBuilder setUnitId(String unitId) {
            return put("unit_id", unitId);
        }

        /**
         * Calls nextSequence() once per setTracker call, so every call takes one sequence number;
         * a null tracker throws NullPointerException.
         */
        public ReportEventBuilder setTracker(EventTracker tracker) {
            put("session_id", tracker.getSessionId());
            return put("sequence", tracker.nextSequence());
        }

        /**
         * Both flags are booleans, so both keys are always put; a null settings throws
         * NullPointerException.
         */
        public ReportEventBuilder setSettings(LorlevikRewardedVideoSettings settings) {
            put("test_mode", settings.isTestMode());
            return put("debug_mode", settings.isDebugMode());
        }

        /**
         * The only setter that accepts null: without advertising info, neither "ifa" nor "lmt" is
         * sent, and the event is still built.
         */
        public ReportEventBuilder setAdvertisingInfo(AdvertisingInfo info) {
            if (info != null) {
                put("ifa", info.getAdvertisingId());
                put("lmt", info.getLimitAdTracking());
            }
            return this;
        }

        public ReportEventBuilder setAdFormat(String adFormat) {
            return put("ad_format", adFormat);
        }

        public ReportEventBuilder setHashedUserId(String hashedUserId) {
            return put("hashed_user_id", hashedUserId);
        }

        public ReportEventBuilder setStackTrace(String stackTrace) {
            return put("stack_trace", stackTrace);
        }

        /**
         * Sends getCode()'s value rather than the enum's name; a null errorCode throws
         * NullPointerException.
         */
        public ReportEventBuilder setErrorCode(LorlevikErrorCode errorCode) {
            return put("error_code", errorCode.getCode());
        }

        /**
         * The creative JSON is nested as an object under "json", not as a string.
         */
        public ReportEventBuilder setJson(JSONObject creativeJson) {
            return put("json", creativeJson);
        }

        /**
         * A null creative throws before either key is written.
         */
        public ReportEventBuilder setCreative(Creative creative) {
            put("class_name", creative.getClassName());
            return put("priority", creative.getPriority());
        }

        /**
         * Like setCreative, this reads two values from its argument, so a null adapter throws
         * NullPointerException.
         */
        public ReportEventBuilder setAdapter(MediationAdapter adapter) {
            put("adnw_name", adapter.getName());
            return put("adnw_sdk_version", adapter.getSdkVersion());
        }

        public ReportEventBuilder setMessage(String message) {
            return put("message", message);
        }

        public ReportEvent build() {
            return new ReportEvent(json);
        }
    }
}
