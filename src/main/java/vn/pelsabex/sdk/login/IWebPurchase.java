package vn.pelsabex.sdk.login;

/**
 * Told by the payment page, through WebAppInterface, that a web purchase went through.
 */
public interface IWebPurchase {
    void paymentResult(String orderId, int amount);
}
