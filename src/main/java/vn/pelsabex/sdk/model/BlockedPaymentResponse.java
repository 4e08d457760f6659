package vn.pelsabex.sdk.model;

/**
 * Response envelope of the checks before a purchase. data.blocked tells whether the item may not
 * be bought now; the message then says why.
 */
public class BlockedPaymentResponse {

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

        boolean blocked;

        public boolean isBlocked() {
            return blocked;
        }
    }
}
