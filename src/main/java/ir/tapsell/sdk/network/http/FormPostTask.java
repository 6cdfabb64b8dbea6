/*
 * Sends one URL-encoded form POST and turns the reply into an ApiResponse, running as a Callable
 * on HttpClient's thread pool. The constructor keeps the target URL, form fields, extra headers
 * and optional callback. call() runs doPostForm once, which encodes the fields, opens a connection
 * that is not reused, writes the body, then reads the status and body text. Every stream and the
 * connection are released through HttpClient's quiet close helpers. Each outcome is returned and,
 * when a callback is set, also pushed to it: onResponse for any status code read, onError with the
 * code read so far when something throws.
 */
package ir.tapsell.sdk.network.http;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import ir.tapsell.sdk.errors.ErrorReporter;

class FormPostTask implements Callable<ApiResponse> {
    final HttpClient client;
    final String url;
    /**
     * Form fields to encode into the body; a null map sends an empty body of length zero.
     */
    final Map<String, String> params;
    final Map<String, String> headers;
    final ResponseCallback callback;

    FormPostTask(HttpClient client, String url, Map<String, String> params, Map<String, String> headers, ResponseCallback callback) {
        this.client = client;
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.callback = callback;
    }

    @Override
    public ApiResponse call() throws IOException {
        return doPostForm();
    }

    /**
     * Failures after the connection is opened become an ApiResponse from fromThrowable, not an
     * exception. Only URL parsing, field encoding and connection setup can still throw IOException
     * to the caller.
     */
    public ApiResponse doPostForm() throws IOException {
        Integer responseCode = null;
        String responseContent;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        OutputStream outputStream = null;
        PrintWriter printWriter = null;
        String postParams = "";

        // set POST parameters
        if (params != null) {
            // Keys and values are URL-encoded as UTF-8 and joined with "&", in the map's iteration
            // order. For example {a:"b c", d:"e"} gives "a=b+c&d=e", and no "&" follows the last
            // pair.
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                // A null value is not encoded; string concatenation writes it as the four letters
                // null.
                postParams += URLEncoder.encode((String) pairs.getKey(), "UTF-8") + "=" + (pairs.getValue() == null ? (String) pairs.getValue() : URLEncoder.encode((String) pairs.getValue(), "UTF-8"));
                if (it.hasNext()) {
                    postParams += "&";
                }
            }
        }

        URL httpUrl = new URL(url);
        HttpURLConnection connection = null;
        // This is a process-wide system property, so it turns off connection reuse for every
        // HttpURLConnection in the app, not only this one.
        System.setProperty("http.keepAlive", "false");
        if (URLUtil.isHttpsUrl(url)) {
            connection = (HttpsURLConnection) httpUrl.openConnection();
        } else {
            connection = (HttpURLConnection) httpUrl.openConnection();
        }

        connection.setRequestMethod("POST");
        connection.setRequestProperty("connection", "close");
        connection.setRequestProperty("User-Agent", "Android-Agent");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // These headers are set after the defaults, and setRequestProperty replaces a value, so a
        // caller header with the same name overrides a default.
        if (headers != null) {
            Set entries = headers.keySet();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
            }
        }
        // The declared length must match the bytes the PrintWriter writes. The encoded text is
        // plain ASCII, so for "a=b+c&d=e" both are 9.
        connection.setFixedLengthStreamingMode(postParams.getBytes().length);
        // The connect timeout is 30 seconds; the read timeout is 20 minutes per blocking read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(1200000);
        connection.setDoOutput(true);
        try {
            // A failed write is reported and swallowed, so the code still goes on to ask for a
            // response code.
            try {
                //send data
                outputStream = connection.getOutputStream();
                printWriter = new PrintWriter(outputStream);
                printWriter.write(postParams);
                printWriter.flush();
            } catch (Throwable e) {
                ErrorReporter.report(e);
            } finally {
                client.closeQuietly(outputStream);
                client.closeQuietly(printWriter);
            }

            // If the first getResponseCode throws, it is called once more. A second failure falls
            // to the outer catch with responseCode still null.
            try {
                responseCode = connection.getResponseCode();
            } catch (Throwable ignore) {
                responseCode = connection.getResponseCode();
            }
            // Codes from 400 up are read from the error stream so the server's error body still
            // reaches the caller.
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
            // Each line is appended with '\n', so "ok" becomes "ok\n", CRLF endings become LF, and
            // an empty body stays "".
            String line = bufferedReader.readLine();
            while (line != null) {
                responseStringBuilder.append(line).append('\n');
                line = bufferedReader.readLine();
            }
            client.closeQuietly(inputStream);
            client.closeQuietly(inputStreamReader);
            client.closeQuietly(bufferedReader);
            client.closeQuietly(printWriter);
            client.disconnectQuietly(connection);
            // Nulling these means that if the callback below throws, the catch finds nothing left
            // to close. It still reports the error, calls onError and returns fromThrowable.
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
