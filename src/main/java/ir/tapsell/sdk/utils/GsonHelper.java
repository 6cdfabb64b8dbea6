/*
 * One shared Gson with default settings, the same instance on every call.
 */
package ir.tapsell.sdk.utils;

import com.google.gson.Gson;

public class GsonHelper {
    private static final Gson gson = new Gson();

    public static Gson getCustomGson() {
        return gson;
    }
}
