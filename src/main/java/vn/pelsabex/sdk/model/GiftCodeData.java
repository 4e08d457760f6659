package vn.pelsabex.sdk.model;

/**
 * Response envelope of misc/ct: the URL of the gift-code page for a player and server.
 */
public class GiftCodeData {

    int code;
    String message;
    Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public class Data {

        String url;

        public String getUrl() {
            return url;
        }
    }
}
