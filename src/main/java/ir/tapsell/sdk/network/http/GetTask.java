/*
 * Sends one HTTP GET with the fields as a query string and turns the reply into an ApiResponse,
 * running as a Callable on HttpClient's thread pool. doGet builds the URL, opens a connection that
 * is not reused, reads the status and body text, and releases streams and the connection through
 * HttpClient's quiet helpers. A callback, when set, gets onResponse for any status code read or
 * onError when something throws.
 */
package ir.tapsell.sdk.network.http;

import android.webkit.URLUtil;

import ir.tapsell.sdk.errors.ErrorReporter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class GetTask implements Callable<ApiResponse> {
    final HttpClient client;
    final String url;
    final Map<String, String> params;
    final Map<String, String> headers;
    final ResponseCallback callback;

    GetTask(HttpClient client, String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public ApiResponse call() throws IOException {
        return doGet();
    }

    /**
     * Only URL building, encoding and opening the connection can throw; later failures are
     * reported and returned as fromThrowable.
     */
    public ApiResponse doGet() throws IOException {
        Integer responseCode = null;
        String responseContent;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;

        //Concatenate HTTP GET parameters and the resource url
        String getUrl = url + "?";
        if (params != null) {
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                getUrl += URLEncoder.encode((String) pairs.getKey(), "UTF-8") + "=" + (pairs.getValue() == null ? (String) pairs.getValue() : URLEncoder.encode((String) pairs.getValue(), "UTF-8"));
                if (it.hasNext()) {
                    getUrl += "&";
                }
            }
        }

        URL httpUrl = new URL(getUrl);
        // This is process-wide and disables reuse for every HttpURLConnection.
        System.setProperty("http.keepAlive", "false");
        if (URLUtil.isHttpsUrl(getUrl)) {
            connection = (HttpsURLConnection) httpUrl.openConnection();
        } else {
            connection = (HttpURLConnection) httpUrl.openConnection();
        }
        connection.setRequestProperty("connection", "close");
        // Caller headers can replace the "connection" value set above, since setRequestProperty
        // overwrites.
        if (headers != null) {
            Set entries = headers.keySet();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
            }
        }
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(1200000);
        // Without output the request stays the default GET.
        connection.setDoOutput(false);
        try {
            try {
                // The call is made a second time on failure. If that also throws, the outer catch
                // sees responseCode null.
                responseCode = connection.getResponseCode();
            } catch (Throwable ignore) {
                responseCode = connection.getResponseCode();
            }

            // Status 400 and up reads the error stream; a missing error body reads as "".
            if (responseCode >= 400) {
                // getErrorStream returns null when the server sent no body, which reads as empty
                // content with this code.
                inputStream = connection.getErrorStream();
                if (inputStream == null)
                    inputStream = new ByteArrayInputStream(new byte[0]);
            } else {
                inputStream = connection.getInputStream();
            }

            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder responseStringBuilder = new StringBuilder();
            // Lines are rejoined with '\n', so a body "a\r\nb" becomes "a\nb\n".
            String line = bufferedReader.readLine();
            while (line != null) {
                responseStringBuilder.append(line).append('\n');
                line = bufferedReader.readLine();
            }
            client.closeQuietly(inputStream);
            client.closeQuietly(inputStreamReader);
            client.closeQuietly(bufferedReader);
            client.disconnectQuietly(connection);
            // After release, an exception from onResponse still reaches the catch, which then
            // calls onError as well.
            inputStream = null;
            inputStreamReader = null;
            bufferedReader = null;
            connection = null;

            responseContent = responseStringBuilder.toString();
            ApiResponse response = ApiResponse.of(responseCode, responseContent);
            if (callback != null)
                callback.onResponse(responseCode, responseContent);
            return response;
        } catch (Throwable e) {
            client.closeQuietly(inputStream);
            client.closeQuietly(inputStreamReader);
            client.closeQuietly(bufferedReader);
            client.disconnectQuietly(connection);

            ErrorReporter.report(e);
            if (callback != null)
                callback.onError(responseCode, e);
            return ApiResponse.fromThrowable(e);
        }
    }
}
