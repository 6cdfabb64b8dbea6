package ir.tapsell.sdk.network.model;

/**
 * The token endpoint's answer: {"token": "..."}.
 */
public class TokenResponse {
    private String token;

    public String getToken() {
        return token;
    }
}
