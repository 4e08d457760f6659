package vn.pelsabex.sdk.login;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * The payment page's "payment" JavaScript object. The page runs it off the UI thread, so the
 * result is handed on on the main thread.
 */
public class WebAppInterface {
    private final Context context;
    private final IWebPurchase webPurchase;

    public WebAppInterface(Context context, IWebPurchase webPurchase) {
        this.context = context;
        this.webPurchase = webPurchase;
    }

    @JavascriptInterface
    public void paymentResult(final String orderId, final int amount) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webPurchase.paymentResult(orderId, amount);
            }
        });
    }
}
