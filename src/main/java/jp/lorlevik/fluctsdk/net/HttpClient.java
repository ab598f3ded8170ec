/*
 * Performs one blocking HTTP exchange with HttpURLConnection. It applies the request's method,
 * headers and timeout, writes the body for POST and reads the whole response text. It then
 * disconnects and closes its streams whether or not the exchange succeeded. Failures to connect,
 * write or read propagate as IOException, so a returned HttpResponse always carries a status code
 * read from the server.
 */
package jp.lorlevik.fluctsdk.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {
    /**
     * Applied separately to connecting and to each read, so a slow exchange can take longer than
     * this in total.
     */
    private int timeoutMs = 5000;

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public HttpResponse execute(HttpRequest request) throws IOException {
        URL url = request.getUrl();
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        OutputStream outputStream = null;
        String body;
        int status;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(request.getMethod().toString());

            for(Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }

            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            // Only POST sends a body; a body on any other method is ignored. It is encoded with
            // the platform default charset.
            if (request.getMethod() == HttpMethod.POST && request.getBody() != null) {
                conn.setDoOutput(true);
                outputStream = conn.getOutputStream();
                outputStream.write(request.getBody().getBytes());
            }

            status = conn.getResponseCode();

            InputStream inputStream;
            // For 4xx and 5xx statuses HttpURLConnection exposes the body through getErrorStream,
            // which can return null; a null stream leaves reader unset and the body becomes the
            // empty string.
            if(status / 100 == 4 || status / 100 == 5) {
                inputStream = conn.getErrorStream();
            } else {
                inputStream = conn.getInputStream();
            }

            if(inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }
            if (reader != null) {
                StringBuilder sb = new StringBuilder();
                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators, for example "a\nb" becomes "ab".
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                body = sb.toString();
            } else {
                body = "";
            }
        } finally {
            if(conn != null) {
                conn.disconnect();
            }
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch(IOException e) {
                    // nop
                }
            }
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    // nop.
                }
            }
        }
        return new HttpResponse(request, status, body);
    }
}
