/*
 * Pairs each failure kind with a fixed numeric string. The code is a field, so it does not change
 * if the constants are reordered.
 */
package jp.lorlevik.fluctsdk;

/**
 * Why a rewarded video failed to load or play. getCode() is what the Unity plugin hands on.
 */
public enum LorlevikErrorCode {
    UNKNOWN("0"),
    NOT_CONNECTED_TO_INTERNET("1"),
    CONNECTION_TIMEOUT("2"),
    BAD_REQUEST("3"),
    NO_ADS("4"),
    WRONG_CONFIGURATION("5"),
    LOAD_FAILED("6"),
    NOT_READY("7"),
    VIDEO_PLAY_FAILED("8");

    /**
     * This is the text handed across the bridge, not the constant's name or ordinal.
     */
    private final String code;

    LorlevikErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
