package ir.tapsell.sdk.network.http;

/**
 * Receives the outcome of a request. The code in onError is null when no response came.
 */
public interface ResponseCallback {
    void onStart();

    void onResponse(int code, String body);

    void onError(Integer code, Throwable error);
}
