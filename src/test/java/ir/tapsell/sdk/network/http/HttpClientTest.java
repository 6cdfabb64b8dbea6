/*
 * Robolectric tests that drive HttpClient against a MockWebServer on a loopback port, checking
 * what goes out, what comes back and which callbacks run in what order. setUp points SdkSettings
 * at the mock server, so every request built from the API address, the token refresh included,
 * reaches it. With fail-fast on, a request that finds no queued response is answered at once
 * instead of blocking. HttpClient, SdkSettings and ResponseCache are process-wide instances, so
 * only the server is new for each test.
 */
package ir.tapsell.sdk.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.StrictMode;

import ir.tapsell.sdk.SdkSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shared instance; setupBuildsOneClientWithLaxPolicyAndTls clears the static field, yet
     * this field still holds the instance fetched here.
     */
    private final HttpClient client = HttpClient.getInstance();
    /**
     * JUnit makes a new test object for each test method, so each test starts with an empty
     * Recorder whose latch is still at one.
     */
    private final Recorder callback = new Recorder();
    /**
     * Base URL of the mock server with the /v2 prefix, filled in by setUp.
     */
    private String api;

    /** Writes down every callback as a line, and counts down once a result has come. */
    static class Recorder implements ResponseCallback {
        /**
         * Synchronized because in the asynchronous test a pool thread adds while the test thread
         * later reads.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the callback thread and read by the test thread after the latch wait.
         */
        volatile Thread thread;
        volatile Throwable error;

        public void onStart() {
            events.add("start");
        }

        public void onResponse(int code, String body) {
            // Kept so asyncReturnsNullAndCallsBackFromPool can check that the callback did not run
            // on the test thread.
            thread = Thread.currentThread();
            events.add(code + " " + body);
            done.countDown();
        }

        public void onError(Integer code, Throwable error) {
            // Kept so refusedConnectionGivesErrorWithoutCode can check that the callback and the
            // returned ApiResponse carry the same throwable.
            this.error = error;
            events.add("error " + code);
            done.countDown();
        }
    }

    @Before
    public void setUp() throws IOException {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
        // Port 0 lets the system choose a free port, so the tests do not clash with ApiServer on
        // 8080.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        api = "http://127.0.0.1:" + server.getPort() + "/v2";
        SdkSettings.getInstance().setApiAddress(api);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Pairs alternating arguments into a map: params("zone", "a b&c", "n", "2") gives {zone=a b&c,
     * n=2}. LinkedHashMap keeps that order, so the encoded strings are predictable. An odd count
     * of arguments throws at keysAndValues[i + 1].
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    @Test
    public void getEncodesQueryAndSendsTokenHeader() throws Exception {
        // Stored first so the request below should carry "Bearer abc".
        SdkSettings.getInstance().setToken(context, "abc");
        server.enqueue(new MockResponse().setBody("ads"));

        // The last argument true makes the call synchronous, so it returns the ApiResponse as well
        // as calling back.
        ApiResponse response = client.request(context, api + "/ads", params("zone", "a b&c", "n", "2"), null, HttpMethod.GET, callback, true);

        assertEquals(Integer.valueOf(200), response.getCode());
        // The tests expect a newline after each body line, so a body "ads" comes back as "ads\n".
        assertEquals("ads\n", response.getBody());
        assertEquals(List.of("200 ads\n"), callback.events);
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // Worked encoding: the space becomes "+", "&" becomes "%26", and pairs are joined by "&"
        // in insertion order.
        assertEquals("/v2/ads?zone=a+b%26c&n=2", request.getPath());
        assertEquals("Bearer abc", request.getHeader("Authorization"));
    }

    @Test
    public void formPostSendsUrlEncodedBody() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));

        ApiResponse response = client.request(context, api + "/events", params("kind", "click & view", "id", "7"), null, HttpMethod.POST_URLENCODED, callback, true);

        assertEquals("posted\n", response.getBody());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type"));
        // The same form encoding as the GET query, here in the request body under the form
        // Content-Type.
        assertEquals("kind=click+%26+view&id=7", request.getBody().readUtf8());
    }

    @Test
    public void jsonPostSendsGsonBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", "click");
        body.put("count", 3);

        ApiResponse response = client.request(context, api + "/events", null, body, HttpMethod.POST_JSON, callback, true);

        assertEquals(Integer.valueOf(200), response.getCode());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        // Gson writes the map in insertion order and the Integer 3 as a bare number.
        assertEquals("{\"kind\":\"click\",\"count\":3}", request.getBody().readUtf8());
    }

    @Test
    public void asyncReturnsNullAndCallsBackFromPool() throws Exception {
        server.enqueue(new MockResponse().setBody("later"));

        // With false the call returns null at once and the result arrives only through the
        // callback.
        assertNull(client.request(context, api + "/ads", null, null, HttpMethod.GET, callback, false));

        // Fails if no result comes within 10 seconds.
        assertTrue(callback.done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("200 later\n"), callback.events);
        assertNotSame(Thread.currentThread(), callback.thread);
    }

    @Test
    public void errorCodeGivesErrorBodyOrEmptyBodyForEveryMethod() {
        // For each method two cases run: an error code with a body, and an error code without one.
        for (HttpMethod method : HttpMethod.values()) {
            server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
            // No callback is given, and the body "x" is passed even for GET; the test only checks
            // the returned ApiResponse.
            ApiResponse response = client.request(context, api + "/nothing", params("a", "1"), "x", method, null, true);
            assertEquals(Integer.valueOf(404), response.getCode());
            assertEquals("missing\n", response.getBody());
            server.enqueue(new MockResponse().setResponseCode(503));
            response = client.request(context, api + "/nothing", params("a", "1"), "x", method, null, true);
            assertEquals(Integer.valueOf(503), response.getCode());
            // An empty error body gives "", not null, and has no trailing newline.
            assertEquals("", response.getBody());
        }
    }

    @Test
    public void refusedConnectionGivesErrorWithoutCode() throws Exception {
        int port;
        // Opens and at once closes a socket to learn a free port, so the connection below is
        // refused because nothing listens there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        for (HttpMethod method : HttpMethod.values()) {
            Recorder recorder = new Recorder();
            ApiResponse response = client.request(context, "http://127.0.0.1:" + port + "/v2/x", params("a", "1"), "x", method, recorder, true);
            // The network is up, so no "start" is expected; onError comes with a null code because
            // no response arrived.
            assertEquals(List.of("error null"), recorder.events);
            assertNull(response.getCode());
            assertSame(recorder.error, response.getError());
        }
    }

    @Test
    public void cachedEntryAnswersWithoutNetwork() {
        // Entries are keyed by the full URL, and a lookup hits whatever the method, as the
        // POST_JSON call shows.
        ResponseCache.getInstance().put(api + "/cached-coded", ApiResponse.of(203, "coded"));
        ResponseCache.getInstance().put(api + "/cached-body", ApiResponse.of(null, "body"));
        IOException failure = new IOException("failed before");
        ResponseCache.getInstance().put(api + "/cached-error", ApiResponse.fromThrowable(failure));

        client.request(context, api + "/cached-coded", null, null, HttpMethod.GET, callback, true);
        client.request(context, api + "/cached-body", null, null, HttpMethod.POST_JSON, callback, true);
        ApiResponse response = client.request(context, api + "/cached-error", null, null, HttpMethod.GET, callback, true);

        // A cached null code reaches onResponse as 0, and a cached error goes to onError with a
        // null code; nothing reaches the server.
        assertEquals(List.of("203 coded", "0 body", "error null"), callback.events);
        assertSame(failure, response.getError());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void offlineCallsOnlyOnStartAndSendsNothing() {
        // Clearing the active network makes the client treat the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        for (HttpMethod method : HttpMethod.values()) {
            ApiResponse response = client.request(context, api + "/offline", null, null, method, callback, true);
            assertNull(response.getCode());
            assertTrue(response.getError() != null);
        }

        // Only onStart runs, once per method, with neither onResponse nor onError, so the latch is
        // never counted down.
        assertEquals(List.of("start", "start", "start"), callback.events);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void unauthorisedRefreshesTokenAndRetriesOnce() throws Exception {
        // Responses are served in order to the first request, the token refresh and the retry.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("who"));
        server.enqueue(new MockResponse().setBody("{\"token\":\"fresh\"}"));
        server.enqueue(new MockResponse().setBody("ads"));

        ApiResponse response = client.request(context, api + "/ads", null, null, HttpMethod.GET, callback, true);

        assertEquals(Integer.valueOf(200), response.getCode());
        // The 401 is passed to the callback before the retry's result, so the callback hears
        // twice.
        assertEquals(List.of("401 who\n", "200 ads\n"), callback.events);
        // The test expects the first request to go out without an Authorization header.
        assertNull(server.takeRequest().getHeader("Authorization"));
        // The refresh goes to the API address plus "/token/".
        assertEquals("/v2/token/", server.takeRequest().getRequestUrl().encodedPath());
        // The retry carries the token parsed from the refresh response.
        assertEquals("Bearer fresh", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void secondUnauthorisedIsReturned() {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("who"));
        server.enqueue(new MockResponse().setBody("{\"token\":\"fresh\"}"));
        server.enqueue(new MockResponse().setResponseCode(401).setBody("still"));

        // With the token still refused, the second 401 comes back instead of another refresh.
        ApiResponse response = client.request(context, api + "/events", null, "x", HttpMethod.POST_JSON, null, true);

        assertEquals(Integer.valueOf(401), response.getCode());
        assertEquals("still\n", response.getBody());
        // Exactly three requests: original, refresh and one retry.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void refreshTokenStoresParsedTokenOnly() throws Exception {
        SdkSettings.getInstance().setToken(context, "old");
        // The first refresh gets a body that is not JSON, and the second gets a valid token.
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody("{\"token\":\"new\"}"));

        assertEquals("not json\n", client.refreshToken(context).getBody());
        // An unparseable refresh still returns its response but leaves the stored token as it was.
        assertEquals("old", SdkSettings.getInstance().getToken(context));
        client.refreshToken(context);

        assertEquals("new", SdkSettings.getInstance().getToken(context));
        // The refresh request itself carries the current token.
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"));
        assertEquals("/v2/token/", server.takeRequest().getRequestUrl().encodedPath());
    }

    @Test
    public void networkAvailability() {
        // A null context is counted as having a network.
        assertTrue(client.isNetworkAvailable(null));
        assertTrue(client.isNetworkAvailable(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(client.isNetworkAvailable(context));
    }

    @Test
    public void setupBuildsOneClientWithLaxPolicyAndTls() throws Exception {
        // Reflection clears the cached singleton so that getInstance below builds a new client.
        Field instance = HttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // An https address, so building the client is expected to install a TLS socket factory.
        SdkSettings.getInstance().setApiAddress("https://127.0.0.1/v2");
        // A strict policy is set first, so the LAX check below shows that building the client
        // replaced it.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().build());
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

        HttpClient built = HttpClient.getInstance();

        assertNotSame(client, built);
        assertSame(built, HttpClient.getInstance());
        assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
        // The default socket factory changed, as expected for the https address.
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The mock server's http address leaves the default factory untouched.
        HttpClient.installTlsIfHttps(api);
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
