/*
 * Lists the two request methods; GET is the builder's default.
 */
package jp.lorlevik.fluctsdk.net;

public enum HttpMethod {
    GET,
    POST
}
