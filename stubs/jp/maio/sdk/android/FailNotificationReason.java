// Stand-in for the maio SDK: why a zone failed.
package jp.maio.sdk.android;

public enum FailNotificationReason {
    RESPONSE,
    NETWORK_NOT_READY,
    NETWORK,
    UNKNOWN,
    AD_STOCK_OUT,
    VIDEO
}
