/*
 * Sends one POST whose body is the Gson JSON of an arbitrary object and turns the reply into an
 * ApiResponse, running as a Callable on HttpClient's thread pool. doPostJson serialises, opens a
 * connection that is not reused, writes the body, reads status and text, and releases everything
 * through HttpClient's quiet helpers. A callback, when set, gets onResponse for any status code
 * read or onError on failure.
 */
package ir.tapsell.sdk.network.http;

import android.webkit.URLUtil;

import ir.tapsell.sdk.errors.ErrorReporter;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

class JsonPostTask implements Callable<ApiResponse> {
    final HttpClient client;
    final String url;
    /**
     * Any object Gson can serialise; null becomes the body "null".
     */
    final Object params;
    final Map<String, String> headers;
    final ResponseCallback callback;

    JsonPostTask(HttpClient client, String url, Object params, Map<String, String> headers, ResponseCallback callback) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public ApiResponse call() throws IOException {
        return doPostJson();
    }

    /**
     * Unlike the other tasks, failures in the reading block are not sent to ErrorReporter; they
     * only reach onError and the returned fromThrowable response.
     */
    public ApiResponse doPostJson() throws IOException {
        Integer responseCode = null;
        String responseContent;

        // The custom Gson from GsonHelper decides field naming and formats, so the wire shape
        // follows its configuration.
        String postParams = GsonHelper.getCustomGson().toJson(params);

        URL httpUrl = new URL(url);
        // A process-wide property that disables connection reuse for every HttpURLConnection.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection connection = null;
        if (URLUtil.isHttpsUrl(url)) {
            connection = (HttpsURLConnection) httpUrl.openConnection();
        } else {
            connection = (HttpURLConnection) httpUrl.openConnection();
        }
        connection.setRequestProperty("connection", "close");
        connection.setRequestMethod("POST");

        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", "Android-Agent");
        connection.setRequestProperty("Accept", "application/json");
        // Set after the defaults, so a caller header with the same name replaces Content-Type,
        // User-Agent or Accept.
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
        // No fixed length is declared here, so HttpURLConnection chooses how to frame the body.
        connection.setDoOutput(true);

        OutputStream outputStream = null;
        // A write failure is reported and swallowed; the response code is still requested below.
        try {
            outputStream = connection.getOutputStream();
            outputStream.write(postParams.getBytes());
            outputStream.flush();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        } finally {
            client.closeQuietly(outputStream);
        }

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            try {
                // On failure the call is repeated once. A second failure reaches the catch with
                // responseCode null.
                responseCode = connection.getResponseCode();
            } catch (Throwable ignore) {
                responseCode = connection.getResponseCode();
            }
            // A status of 400 or above reads the error body, or "" when the server sent none.
            if (responseCode >= 400) {
                inputStream = connection.getErrorStream();
                if (inputStream == null)
                    inputStream = new ByteArrayInputStream(new byte[0]);
            } else {
                inputStream = connection.getInputStream();
            }

            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder responseStringBuilder = new StringBuilder();
            // Each line gets '\n' appended, so "{}" comes back as "{}\n".
            String line = bufferedReader.readLine();
            while (line != null) {
                responseStringBuilder.append(line).append('\n');
                line = bufferedReader.readLine();
            }
            client.closeQuietly(inputStream);
            client.closeQuietly(inputStreamReader);
            client.closeQuietly(bufferedReader);
            client.disconnectQuietly(connection);
            // After release, a throwing onResponse lands in the catch, which then also calls
            // onError.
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

            if (callback != null)
                callback.onError(responseCode, e);
            return ApiResponse.fromThrowable(e);
        }
    }
}
