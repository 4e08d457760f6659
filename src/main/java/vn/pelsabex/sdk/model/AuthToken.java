package vn.pelsabex.sdk.model;

/**
 * The tokens of one login, as the server sends them in a Register's data.auth.
 */
public class AuthToken {

    String access_token;
    String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
