/*
 * A process-wide entry point that runs HTTP requests on a five-thread pool, either blocking for
 * the ApiResponse or returning null and leaving delivery to the callback. requestWithRetry first
 * serves a response from ResponseCache when one exists. Otherwise it picks GetTask, FormPostTask
 * or JsonPostTask by method, with headers from HeaderProvider. A 401 triggers one token refresh
 * and one repeat. getInstance builds the single instance lazily and, on that first call only, sets
 * the calling thread's StrictMode policy and installs the default TLS socket factory when the
 * configured API address is HTTPS. The quiet close and disconnect helpers are shared with the task
 * classes.
 */
package ir.tapsell.sdk.network.http;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.webkit.URLUtil;

import ir.tapsell.sdk.SdkSettings;
import ir.tapsell.sdk.errors.ErrorReporter;
import ir.tapsell.sdk.network.model.TokenResponse;
import ir.tapsell.sdk.utils.GsonHelper;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClient {
    /**
     * Volatile so a thread that skips the lock in getInstance still sees a fully built instance.
     */
    private static volatile HttpClient instance = null;
    /**
     * A single permit makes the creation block in getInstance run on one thread at a time.
     */
    private static final Semaphore initLock = new Semaphore(1);
    private ExecutorService threadPool = Executors.newFixedThreadPool(5);

    /**
     * When offline, the callback only gets onStart and ApiResponse.offline is returned without
     * sending anything. If the connectivity check itself throws, it is reported and the request
     * goes ahead. With sync false the task is left to run and null is returned. With sync true the
     * caller blocks, and an interrupted or failed wait becomes fromThrowable.
     */
    private ApiResponse sendGet(Context context, String path, Map<String, String> params, Map<String, String> headers, ResponseCallback callback, boolean sync) {
        try {
            if (!isNetworkAvailable(context)) {
                if (callback != null)
                    callback.onStart();
                return ApiResponse.offline();
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }

        ApiResponse response = null;
        if (threadPool == null)
            threadPool = Executors.newFixedThreadPool(5);
        Future<ApiResponse> task = threadPool.submit(new GetTask(this, path, params, headers, callback));
        if (sync) {
            try {
                response = task.get();
            } catch (Throwable e) {
                ErrorReporter.report(e);
                response = ApiResponse.fromThrowable(e);
            }
        }
        return response;
    }

    /**
     * Works the same way as sendGet but submits a FormPostTask, so params become the form body.
     */
    private ApiResponse sendPostForm(Context context, String path, Map<String, String> params, Map<String, String> headers, ResponseCallback callback, boolean sync) {
        try {
            if (!isNetworkAvailable(context)) {
                if (callback != null)
                    callback.onStart();
                return ApiResponse.offline();
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }

        ApiResponse response = null;
        if (threadPool == null)
            threadPool = Executors.newFixedThreadPool(5);
        Future<ApiResponse> task = threadPool.submit(new FormPostTask(this, path, params, headers, callback));
        if (sync) {
            try {
                response = task.get();
            } catch (Throwable e) {
                ErrorReporter.report(e);
                response = ApiResponse.fromThrowable(e);
            }
        }
        return response;
    }

    /**
     * Works the same way as sendGet but submits a JsonPostTask, which serialises params as the
     * JSON body.
     */
    private ApiResponse sendJson(Context context, String path, Object params, Map<String, String> headers, ResponseCallback callback, boolean sync) {
        try {
            if (!isNetworkAvailable(context)) {
                if (callback != null)
                    callback.onStart();
                return ApiResponse.offline();
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }

        ApiResponse response = null;
        if (threadPool == null)
            threadPool = Executors.newFixedThreadPool(5);
        Future<ApiResponse> task = threadPool.submit(new JsonPostTask(this, path, params, headers, callback));
        if (sync) {
            try {
                response = task.get();
            } catch (Throwable e) {
                ErrorReporter.report(e);
                response = ApiResponse.fromThrowable(e);
            }
        }
        return response;
    }

    @SuppressLint("TrulyRandom")
    public static void installDefaultTls() {

        // Use the platform's default certificate and hostname validation
        try {
            // Initialising with null key and trust managers gives the platform's default ones.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            // The default factory applies to every HttpsURLConnection created afterwards in the
            // process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public static void installTlsIfHttps(String path) {
        if (URLUtil.isHttpsUrl(path))
            installDefaultTls();
    }

    void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    void disconnectQuietly(HttpURLConnection connection) {
        try {
            if (connection != null)
                connection.disconnect();
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Applies to the current thread only. On Gingerbread and later every thread-policy check is
     * lifted for it. On older levels a detect-all, log-only policy is built by reflection, and any
     * lookup or invoke failure is reported.
     */
    public void enableStrictMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            permitAllThreadPolicy();
        } else {
            try {
                Class threadPolicyClass = Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());
                Class threadPolicyBuilderClass = Class.forName("android.os.StrictMode$ThreadPolicy$Builder", true, Thread.currentThread().getContextClassLoader());
                Class strictModeClass = Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());

                // Get and call constructor
                Object builder = threadPolicyBuilderClass.getConstructor().newInstance();
                builder = threadPolicyBuilderClass.getMethod("detectAll").invoke(builder);
                builder = threadPolicyBuilderClass.getMethod("penaltyLog").invoke(builder);
                Object threadPolicyBuild = threadPolicyBuilderClass.getMethod("build").invoke(builder);

                // Get and call strict mode set thread policy
                strictModeClass.getMethod("setThreadPolicy", threadPolicyClass).invoke(strictModeClass, threadPolicyBuild);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void permitAllThreadPolicy() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build());
    }

    public static HttpClient getInstance() {
        // The null check is repeated under the lock because another thread may have built the
        // instance while this one waited.
        if (instance == null) {
            initLock.acquireUninterruptibly();
            if (instance == null) {
                instance = new HttpClient();
                instance.enableStrictMode();
                installTlsIfHttps(SdkSettings.getInstance().getApiAddress());
            }
            initLock.release();
        }
        return instance;
    }

    ApiResponse request(Context context, String path, Map<String, String> query, Object body, HttpMethod method, ResponseCallback callback, boolean sync) {
        return requestWithRetry(context, path, query, body, method, callback, sync, false);
    }

    ApiResponse requestWithRetry(Context context, String path, Map<String, String> query, Object body, HttpMethod method, ResponseCallback callback, boolean sync, boolean doneRequest) {
        // The cache is keyed by path alone, so query and body do not affect a hit. A hit goes to
        // the callback on the caller's thread and skips the network. A null cached code becomes 0
        // for onResponse. An entry with neither body nor error reaches no callback method.
        ApiResponse cachedResponse = ResponseCache.getInstance().get(path);
        ApiResponse response = null;
        if (cachedResponse != null) {
            if (callback != null)
                if (cachedResponse.getBody() != null)
                    callback.onResponse(cachedResponse.getCode() != null ? cachedResponse.getCode() : 0, cachedResponse.getBody());
                else if (cachedResponse.getError() != null) {
                    callback.onError(cachedResponse.getCode(), cachedResponse.getError());
                }
            response = cachedResponse;
        } else {
            // GET and form posts send query; JSON posts send body. Any other method leaves
            // response null.
            if (method == HttpMethod.GET)
                response = sendGet(context, path, query, HeaderProvider.headersFor(context), callback, sync);
            else if (method == HttpMethod.POST_URLENCODED)
                response = sendPostForm(context, path, query, HeaderProvider.headersFor(context), callback, sync);
            else if (method == HttpMethod.POST_JSON)
                response = sendJson(context, path, body, HeaderProvider.headersFor(context), callback, sync);

            // Only a returned response can trigger this, so async calls (null result) never retry.
            // doneRequest true on the repeat limits it to one refresh. In sync mode the callback
            // has already seen the 401 and will also see the repeat's outcome.
            if (response != null && !doneRequest && response.getCode() != null && response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                refreshToken(context);
                response = requestWithRetry(context, path, query, body, method, callback, sync, true);
            }
        }

        return response;
    }

    /**
     * A null context or missing ConnectivityManager counts as available, so the request is
     * attempted.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = null;
        if (context != null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean isAvailable = true;
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isAvailable = activeNetwork != null && activeNetwork.isConnected();
        }
        return isAvailable;
    }

    public ApiResponse refreshToken(Context context) {
        // A blocking GET with no callback that bypasses the cache and the 401 retry. The token is
        // saved only when the body parses to a non-null object, and parse failures are reported.
        // The raw response is returned either way.
        ApiResponse apiRes = sendGet(context, SdkSettings.getInstance().getApiAddress() + "/token/", null, HeaderProvider.headersFor(context), null, true);
        try {
            TokenResponse tkn = GsonHelper.getCustomGson().fromJson(apiRes.getBody(), TokenResponse.class);
            if (tkn != null)
                SdkSettings.getInstance().setToken(context, tkn.getToken());
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
        return apiRes;
    }
}
