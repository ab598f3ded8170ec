/*
 * Builds a request in two steps: HttpRequestBuilder collects the base URL, query parameters,
 * headers, method and body, and build() passes the builder to the private constructor, which turns
 * the parameters into the final URL once. The request keeps the builder's parameter and header
 * maps. The builder's copy constructor starts fresh maps from an existing request, so parameters
 * can be added without touching that request. A bad URL or encoding surfaces as
 * IllegalArgumentException from build().
 */
package jp.lorlevik.fluctsdk.net;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL with its query parameters, headers, method and body. Parameters are appended to the URL,
 * encoded as UTF-8; a null value leaves its parameter out.
 */
public class HttpRequest {
    private final String baseUrl;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final HttpMethod method;
    private final String body;
    private final URL url;

    private HttpRequest(HttpRequestBuilder builder) {
        baseUrl = builder.baseUrl;
        params = builder.params;
        headers = builder.headers;
        method = builder.method;
        body = builder.body;
        StringBuilder sb = new StringBuilder(baseUrl);
        String separator = baseUrl.contains("?") ? "&" : "?";
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                sb.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                // Only the first parameter takes the chosen separator; all later ones are joined
                // with '&'.
                separator = "&";
            }
            // The URL is fixed here, so parameters added to the builder after build() reach the
            // shared map but not this URL.
            url = new URL(sb.toString());
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            // Both checked exceptions become unchecked, so a malformed URL makes build() throw
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public URL getUrl() {
        return url;
    }

    /**
     * Returns the same map the builder filled, not a copy.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }

    public static class HttpRequestBuilder {
        private final String baseUrl;
        /**
         * Insertion order is kept, so parameters appear in the URL in the order they were added;
         * re-adding a key replaces its value but keeps its first position.
         */
        private final Map<String, String> params = new LinkedHashMap<>();
        private final Map<String, String> headers = new LinkedHashMap<>();
        private HttpMethod method = HttpMethod.GET;
        private String body;

        public HttpRequestBuilder(String url) {
            baseUrl = url;
        }

        /**
         * Starts from a copy of the given request, so more parameters and headers can be added.
         */
        public HttpRequestBuilder(HttpRequest request) {
            baseUrl = request.baseUrl;
            // Copies into this builder's own maps, so later changes here leave the source request
            // untouched.
            params.putAll(request.params);
            headers.putAll(request.headers);
            method = request.method;
            body = request.body;
        }

        public HttpRequestBuilder addParam(String key, String value) {
            // A null value is dropped here, so URLEncoder never sees one, and a null value never
            // removes an earlier value for the key.
            if (value != null) {
                params.put(key, value);
            }
            return this;
        }

        public HttpRequestBuilder addHeader(String key, String value) {
            // Unlike addParam, null values are stored as given.
            headers.put(key, value);
            return this;
        }

        public HttpRequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        public HttpRequestBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
