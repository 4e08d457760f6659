/*
 * Runs a polling loop that checks the interrupt flag before each pass. Each pass takes one pending
 * payment from BillingManager, sends it to the server with the current access token, and then
 * sleeps for ten seconds. The server's code decides what happens to the entry. Success and
 * ordinary failure codes remove it, and an invalid-token code refreshes the token and sends again.
 * Errors that remain after the Rx retries are only logged, so the entry stays cached and is sent
 * again on a later pass.
 */
package vn.pelsabex.sdk.manager;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Callable;

import rx.functions.Func2;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexRefreshTokenCallback;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.model.PaymentWaitingCache;
import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.Utils;

public class BillingReSendTask implements Callable<BillingReSendTask> {
    private long current = 0;
    /**
     * Pause between passes in milliseconds: 10000 ms is ten seconds.
     */
    private long delay = 10000;

    @Override
    public BillingReSendTask call() throws Exception {
        while (!Thread.currentThread().isInterrupted()) {
            PaymentWaitingCache cache = BillingManager.getPayment();
            DebugLog.d("cahce " + (cache != null ? cache.getOrderId() : null));
            if (cache != null) {
                // With no token the entry is left in place and picked up again on the next pass.
                String access_token = Utils.getAccess_token();

                if (access_token != null && !access_token.isEmpty()) {
                    this.sendBillingResultToServer(access_token, cache.getResponseData(), cache.getSignature(), cache.getServer_id(),
                        cache.getOrderId(), cache.getPayer_id(), cache.getExtraData());
                }
            }

            try {
                // The pass sleeps whether or not anything was sent.
                Thread.sleep(delay);
            } catch (Exception ex) {
            }
        }

        return this;
    }

    final void sendBillingResultToServer(String accessToken, String responseData, String signature, String serverId, String orderId, String payer_id, String extraData) {
        // The immediate schedulers subscribe and deliver on the calling thread. The reply is
        // therefore handled on the thread that called this method, unless the observable itself
        // switches threads.
        RestAPI.getRestAPI().payItemIAP("application/json", "Bearer " + accessToken,
            responseData, signature, Locale.getDefault().getLanguage(), PelsaBexSDK.getInstance().getSdkConfig().getClientId(), serverId, payer_id, extraData)
            .retry(new Func2<Integer, Throwable, Boolean>() {
                @Override
                public Boolean call(Integer attempt, Throwable throwable) {
                    // The predicate resubscribes while the attempt count it receives is below
                    // five. The error is then passed to the error handler below.
                    if (throwable != null && attempt < 5) {
                        return true;
                    }
                    return false;
                }
            }).subscribeOn(Schedulers.immediate())
            .observeOn(Schedulers.immediate())
            .subscribe(result -> {
                // A confirmed order is dropped from the cache so later passes stop resending it.
                if (result.getCode() == RESTCode.SUCCESS) {
                    DebugLog.d("orderid " + orderId + " success");
                    BillingManager.removePaymentCache(orderId);
                } else if (result.getCode() == RESTCode.INVALID_ACCESS_TOKEN) {
                    // The entry stays cached while refreshing. The callback resends with the newly
                    // stored token and the same payment fields.
                    PelsaBexSDK.getInstance().refreshToken(new PelsaBexRefreshTokenCallback() {
                        @Override
                        public void onRefreshToken(Register register) {
                            BillingReSendTask.this.sendBillingResultToServer(Utils.getAccess_token(), responseData, signature, serverId,
                                orderId, payer_id, extraData);
                        }
                    });
                } else {
                    // Any other code also removes the entry, so a rejected order is not retried.
                    DebugLog.d("orderid " + orderId + " failed");
                    BillingManager.removePaymentCache(orderId);
                }
            }, e -> {
                // No cache change here: the entry survives and the loop sends it again after the
                // next sleep.
                Log.e("Error processRequest", String.valueOf(e.getMessage()));
            });

    }
}
