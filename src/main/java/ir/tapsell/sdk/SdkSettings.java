/*
 * Holds one shared settings object. The API base address sits in a volatile field, so a change
 * made on one thread is seen by request threads. The auth token lives in the context's private
 * SharedPreferences file; getToken gives null until a token is stored, and setToken's apply
 * updates the in-memory value at once.
 */
package ir.tapsell.sdk;

import android.content.Context;

/**
 * Process-wide settings: the API address, and the token kept in the context's SharedPreferences.
 */
public class SdkSettings {
    private static final SdkSettings instance = new SdkSettings();
    private static final String PREFERENCES = "ir.tapsell.sdk";
    private static final String TOKEN = "token";
    private volatile String apiAddress = "https://api.adnetwork.example/v2";

    public static SdkSettings getInstance() {
        return instance;
    }

    public String getApiAddress() {
        return apiAddress;
    }

    public void setApiAddress(String apiAddress) {
        this.apiAddress = apiAddress;
    }

    public String getToken(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(TOKEN, null);
    }

    public void setToken(Context context, String token) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(TOKEN, token).apply();
    }
}
