/*
 * Plain record of a purchase whose result still has to reach the server. BillingManager keys these
 * records by orderId and stores the whole map as Gson JSON in preferences. BillingReSendTask
 * rebuilds the server request from responseData, signature, server_id, orderId, payer_id and
 * extraData. accessToken, sku and purchaseToken are kept but not used by the resend, which reads a
 * fresh token instead. There are no @SerializedName annotations, so field names are the stored
 * JSON keys. Renaming a field makes entries saved earlier load without that value.
 */
package vn.pelsabex.sdk.model;

public class PaymentWaitingCache {
    private String accessToken;
    private String sku;
    private String purchaseToken;
    private String responseData;
    private String signature;
    private String server_id;
    /**
     * Used as the map key in BillingManager, so two records with the same order id overwrite each
     * other.
     */
    private String orderId;
    private String payer_id;
    private String extraData;

    /**
     * Every parameter is a String, so arguments passed in the wrong order still compile. Keep
     * callers in this exact order.
     */
    public PaymentWaitingCache(String accessToken, String sku, String purchaseToken, String responseData,
                               String signature, String server_id, String orderId, String payer_id, String extraData) {
        this.accessToken = accessToken;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.responseData = responseData;
        this.signature = signature;
        this.server_id = server_id;
        this.orderId = orderId;
        this.payer_id = payer_id;
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        // Prints every field, including accessToken and signature, so logging this writes those
        // values too.
        return "PaymentWaitingCache{" +
            "accessToken='" + accessToken + '\'' +
            ", sku='" + sku + '\'' +
            ", purchaseToken='" + purchaseToken + '\'' +
            ", responseData='" + responseData + '\'' +
            ", signature='" + signature + '\'' +
            ", server_id='" + server_id + '\'' +
            ", orderId='" + orderId + '\'' +
            ", payer_id='" + payer_id + '\'' +
            ", extraData='" + extraData + '\'' +
            '}';
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPayer_id() {
        return payer_id;
    }

    public void setPayer_id(String payer_id) {
        this.payer_id = payer_id;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
