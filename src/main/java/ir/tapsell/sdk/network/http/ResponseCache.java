package ir.tapsell.sdk.network.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide responses by path. A held entry answers a request without the network.
 */
public class ResponseCache {
    private static final ResponseCache instance = new ResponseCache();
    private final Map<String, ApiResponse> responses = new ConcurrentHashMap<>();

    public static ResponseCache getInstance() {
        return instance;
    }

    public ApiResponse get(String path) {
        return responses.get(path);
    }

    public void put(String path, ApiResponse response) {
        responses.put(path, response);
    }
}
