package ir.tapsell.sdk.network.http;

import android.content.Context;

import ir.tapsell.sdk.SdkSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The headers that every request carries: the bearer token that SdkSettings holds, if any.
 */
class HeaderProvider {
    static Map<String, String> headersFor(Context context) {
        Map<String, String> headers = new HashMap<>();
        String token = SdkSettings.getInstance().getToken(context);
        if (token != null)
            headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
