package vn.pelsabex.sdk.model;

/**
 * Response envelope of misc/settings, whose data is the ESConfig for the client id. The
 * revoke-game-access answer uses the same envelope with no data.
 */
public class ESConfigResponse {

    int code;
    String message;
    ESConfig data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ESConfig getData() {
        return data;
    }
}
