/*
 * A manual run of HttpClient against ApiServer on the loopback address, printing each outcome
 * instead of asserting it. It points SdkSettings at the server and sends three synchronous
 * requests: a GET with a query, a form POST and a JSON POST. It then sends an asynchronous GET
 * that it waits for, and a GET outside /v2 that ApiServer answers with 404. The server answers 401
 * to requests without a token it issued; HttpClientTest shows that the client then fetches a token
 * from /v2/token/ and retries once.
 */
package ir.tapsell.sdk.network.http;

import android.content.Context;

import ir.tapsell.sdk.SdkSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The caller's part, against stubs/ApiServer.java on 127.0.0.1:8080. Start that first, then run
 * mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Prints every callback under the label given, and counts its latch down on the first result
     * so the asynchronous call can be waited for.
     */
    static class Printer implements ResponseCallback {
        final String call;
        final CountDownLatch done = new CountDownLatch(1);

        Printer(String call) {
            this.call = call;
        }

        /**
         * HttpClientTest shows onStart is called when the device has no network, hence the word
         * printed here.
         */
        public void onStart() {
            System.out.println(call + ": offline");
        }

        public void onResponse(int code, String body) {
            System.out.println(call + ": " + code + "\n" + body);
            done.countDown();
        }

        public void onError(Integer code, Throwable error) {
            System.out.println(call + ": error " + code + " " + error);
            done.countDown();
        }
    }

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Must come before the requests, since the api prefix below is read back from SdkSettings.
        SdkSettings.getInstance().setApiAddress("http://127.0.0.1:8080/v2");
        HttpClient client = HttpClient.getInstance();
        String api = SdkSettings.getInstance().getApiAddress();
        // LinkedHashMap keeps insertion order, so the query goes out as zone=home&count=2.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("zone", "home");
        query.put("count", "2");
        Map<String, String> event = new LinkedHashMap<>();
        event.put("kind", "click");
        event.put("ad", "42");

        client.request(context, api + "/ads", query, null, HttpMethod.GET, new Printer("GET /v2/ads"), true);
        client.request(context, api + "/events", event, null, HttpMethod.POST_URLENCODED, new Printer("form POST /v2/events"), true);
        client.request(context, api + "/events", null, event, HttpMethod.POST_JSON, new Printer("JSON POST /v2/events"), true);
        Printer async = new Printer("async GET /v2/ads");
        client.request(context, api + "/ads", query, null, HttpMethod.GET, async, false);
        // Waits up to 30 seconds for the asynchronous result, so its output comes before that of
        // the last request.
        async.done.await(30, TimeUnit.SECONDS);
        // The path lacks the /v2/ prefix, so ApiServer answers 404 with a "not found" text.
        client.request(context, "http://127.0.0.1:8080/elsewhere", null, null, HttpMethod.GET, new Printer("GET /elsewhere"), true);
    }
}
