/*
 * Immutable result of one request, built only through the three factories. of holds a code and
 * body with no error; fromThrowable holds only the error, leaving code and body null; offline is
 * fromThrowable with an IOException. The code is boxed so it can be null.
 */
package ir.tapsell.sdk.network.http;

import java.io.IOException;

/**
 * The outcome of one request: the response code and body, or the error that ended it.
 */
public class ApiResponse {
    private final Integer code;
    private final String body;
    private final Throwable error;

    private ApiResponse(Integer code, String body, Throwable error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }

    public static ApiResponse of(Integer code, String body) {
        return new ApiResponse(code, body, null);
    }

    public static ApiResponse fromThrowable(Throwable error) {
        return new ApiResponse(null, null, error);
    }

    public static ApiResponse offline() {
        return fromThrowable(new IOException("No network connection"));
    }

    public Integer getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public Throwable getError() {
        return error;
    }
}
