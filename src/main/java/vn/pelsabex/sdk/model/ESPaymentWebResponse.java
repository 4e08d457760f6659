package vn.pelsabex.sdk.model;

/**
 * Response envelope of payment/generate-web-purchase: the URL of the new web order's
 * payment page.
 */
public class ESPaymentWebResponse {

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
