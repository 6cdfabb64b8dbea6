/*
 * Logs a throwable at error level with its string form and stack trace.
 */
package ir.tapsell.sdk.errors;

import android.util.Log;

public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void report(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
