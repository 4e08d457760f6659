package vn.pelsabex.sdk.model;

/**
 * Response envelope of payment/verify-play-store-purchase. Callers read only the code and the
 * message.
 */
public class PurchaseResponse {

    int code;
    String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
