/*
 * Request kinds: query GET, form-encoded POST, or JSON POST.
 */
package ir.tapsell.sdk.network.http;

public enum HttpMethod {
    GET, POST_URLENCODED, POST_JSON
}
