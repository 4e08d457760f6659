/*
 * Wraps the Google Play Billing client in a process-wide singleton that loads product details,
 * launches purchases and finishes them. init builds the client, with this object as the purchase
 * listener, and connects. Once setup succeeds, details for the ids given to setSkus fill one cache
 * for in-app products and one for subscriptions. A launch stores the Pay and listener, finds the
 * product in those caches (the typed variant fetches missing details) and starts the flow from the
 * init Activity. Play answers through onPurchasesUpdated, where each product is consumed or
 * acknowledged and the latest stored listener is told.
 */
package vn.pelsabex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.model.Pay;

public class GoogleBilling implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String TAG = GoogleBilling.class.getSimpleName();
    /**
     * Published through double-checked locking in getInstance. volatile makes a thread that skips
     * the lock see a fully built object.
     */
    private static volatile GoogleBilling instance;
    private BillingClient billingClient;
    /**
     * Must be the Activity passed to init. Both launch paths cast it to Activity to start the Play
     * flow, and failure messages are read from its string resources.
     */
    private Context context;
    /**
     * The product id lists are static, so every caller shares them. They start empty, and
     * querySkuDetails sends no request for a type whose list is empty.
     */
    private static String[] inAppSKUS = {};
    private static String[] subsSKUS = {};
    /**
     * Caches of queried details keyed by product id, filled by querySkuDetails and by the
     * on-demand lookup in the typed launch. Membership in the subscription map is what makes
     * isSubscription true.
     */
    private Map<String, ProductDetails> inAppSkuDetails = new HashMap<>();
    private Map<String, ProductDetails> subsSkuDetails = new HashMap<>();
    /**
     * Only the latest launch's Pay and listener are kept. A later launch replaces them, so
     * purchase results go to whichever listener was set last.
     */
    private Pay currentPay;
    private BillingListener billingListener;

    /**
     * Set by launchBillingFlowWithSkuType. Cleared when that launch fails its client checks, or
     * when Play reports any purchase update.
     */
    private boolean isPurchasing = false;

    public static GoogleBilling getInstance() {
        if (instance == null) {
            synchronized (GoogleBilling.class) {
                if (instance == null) {
                    instance = new GoogleBilling();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new client on each call, with this object receiving purchase updates and pending
     * purchases enabled, then connects. Must run before setSkus can query and before any launch.
     */
    public void init(Context context) {
        this.context = context;
        // Set up the billing client
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            DebugLog.d("BillingClient: Start connection...");
            startBillingConnection();
        }
    }

    /**
     * Connects with its own listener. On an OK setup it forwards to onBillingSetupFinished so both
     * caches get loaded; otherwise it only logs the debug message. A disconnect reported to this
     * listener is only logged.
     */
    public void startBillingConnection(){

        // Start connection to BillingClient
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "GBPL Service disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("TAG", "Billing response OK");
                    GoogleBilling.this.onBillingSetupFinished(billingResult);
                } else {
                    Log.e("Billing Error", billingResult.getDebugMessage());
                }
            }
        });
    }


    /**
     * Replaces either id list with a copy of the given array. A null argument keeps that type's
     * previous list, so setSkus(new String[]{"a","b"}, null) changes only the in-app list. If the
     * client is already connected, both types are queried again at once; otherwise the ids are
     * used when setup finishes.
     */
    public void setSkus(String[] inAppSKusArr, String[] subsSKusArr) {
        if (null != inAppSKusArr) {
            GoogleBilling.inAppSKUS = Arrays.copyOf(inAppSKusArr, inAppSKusArr.length);
        }
        if (null != subsSKusArr) {
            GoogleBilling.subsSKUS = Arrays.copyOf(subsSKusArr, subsSKusArr.length);
        }
        if (null != billingClient && billingClient.isReady()) {
            querySkuDetails(BillingClient.ProductType.INAPP);
            querySkuDetails(BillingClient.ProductType.SUBS);
        }
    }

    /**
     * Wraps the ids in a Pay and takes the cache-only launch path, which does not touch
     * isPurchasing.
     */
    public void launchBillingFlow(String product_Id, String player_Id, String server_Id, String transaction_Id, BillingListener billingListener) {
        launchBillingFlow(new Pay(product_Id, player_Id, server_Id, transaction_Id), billingListener);
    }

    /**
     * Marks a purchase in progress before delegating. skuType is the Play product type used if the
     * product's details must be fetched.
     */
    public void launchBillingFlowWithSkuType(String product_Id, String skuType, String player_Id, String server_Id, String transaction_Id, BillingListener billingListener) {
        DebugLog.d(product_Id);
        DebugLog.i("Is purchasing");
        isPurchasing = true;
        launchBillingFlowInternalWithSkuType(new Pay(product_Id, player_Id, server_Id, transaction_Id), skuType, billingListener);
    }

    /**
     * Launches only from cached details and never queries Play, so the product must already be
     * loaded through setSkus and a finished setup. Each early exit sends a resource message to the
     * listener if there is one. On success, the outcome arrives later through onPurchasesUpdated.
     */
    public void launchBillingFlow(Pay pay, BillingListener billingListener) {
        this.currentPay = pay;
        this.billingListener = billingListener;
        if (null == billingClient) {
            DebugLog.e("launchBillingFlow: BillingClient is null");
            if (null != billingListener) {
                billingListener.onFail(context.getString(R.string.gg_purchase_failed));
            }
            return;
        }
        if (!billingClient.isReady()) {
            DebugLog.e("launchBillingFlow: BillingClient is not ready");
            if (null != billingListener) {
                billingListener.onFail(context.getString(R.string.gg_purchase_not_ready));
            }
            return;
        }
        ProductDetails sd = null;
        // The in-app map is checked first, so an id present in both caches is launched with its
        // in-app details.
        if (inAppSkuDetails.containsKey(pay.getProductId())) {
            sd = inAppSkuDetails.get(pay.getProductId());
        } else if (subsSkuDetails.containsKey(pay.getProductId())) {
            sd = subsSkuDetails.get(pay.getProductId());
        }
        if (null == sd) {
            DebugLog.e("sku not found:" + pay.getProductId());
            if (null != billingListener) {
                billingListener.onFail(context.getString(R.string.gg_purchase_not_ready));
            }
            return;
        }
        DebugLog.e("sku found:" + pay.getProductId());

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(sd)
                .build()
        );

        // The player id and server id fill the flow's account and profile id fields, which ties
        // the purchase to that player and server.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(pay.getPlayer_id())
                .setObfuscatedProfileId(pay.getServer_id())
                .build();

        // Throws ClassCastException if init was given a context that is not an Activity.
        Activity activity = (Activity) context;
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            DebugLog.d("billingResult: " + billingResult.getResponseCode());
        }
    }

    /**
     * Same checks as launchBillingFlow, but it also clears isPurchasing when the client checks
     * fail. On a cache miss it queries Play for this one product, with the caller's type, before
     * launching. The result is cached after a successful lookup, so the next launch for the same
     * id skips the query.
     */
    private void launchBillingFlowInternalWithSkuType(Pay pay, String skuType, BillingListener billingListener) {
        this.currentPay = pay;
        this.billingListener = billingListener;
        if (null == billingClient) {
            isPurchasing = false;
            DebugLog.e("launchBillingFlow: BillingClient is null");
            if (null != billingListener) {
                billingListener.onFail(context.getString(R.string.gg_purchase_failed));
            }
            return;
        }
        if (!billingClient.isReady()) {
            DebugLog.e("launchBillingFlow: BillingClient is not ready");
            isPurchasing = false;
            if (null != billingListener) {
                billingListener.onFail(context.getString(R.string.gg_purchase_not_ready));
            }
            return;
        }
        ProductDetails sd = null;
        if (inAppSkuDetails.containsKey(pay.getProductId())) {
            sd = inAppSkuDetails.get(pay.getProductId());
        } else if (subsSkuDetails.containsKey(pay.getProductId())) {
            sd = subsSkuDetails.get(pay.getProductId());
        }
        // Cache miss: query only this product id, typed by the caller's skuType.
        if (null == sd) {
            List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
            skuList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(pay.getProductId())
                    .setProductType(skuType)
                    .build());

            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(skuList)
                    .build();

            DebugLog.d("PayID" + pay.getProductId());

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                    int responseCode = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    DebugLog.e("List products: " + Arrays.deepToString(list.toArray()));
                    DebugLog.d(debugMessage);
                    // A non-OK response ends the attempt with the not-ready message and no flow.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        if (null != billingListener) {
                            DebugLog.e("launchBillingFlow: billingListener != null 222");
                            billingListener.onFail(context.getString(R.string.gg_purchase_not_ready));
                        }
                        return;
                    }
                    if (null != list) {
                        DebugLog.e("launchBillingFlow: skuDetailsList != null 000" + Arrays.deepToString(list.toArray()));
                        for (ProductDetails sd : list) {
                            System.out.println("ProductID:" + sd.getProductId() + "Pay ProductId: " + pay.getProductId());
                            // Only an exact id match is launched. If Play returns no matching
                            // entry, the loop falls through to the not-ready failure below.
                            if (null != sd.getProductId() && sd.getProductId().equals(pay.getProductId())) {
                                launchGGBillingFolow(pay.getPlayer_id(), pay.getServer_id(), sd);
                                // Details are cached only for INAPP or SUBS. Any other type string
                                // still launches but caches nothing, so a later launch queries
                                // again.
                                if (skuType.equals(BillingClient.ProductType.INAPP)) {
                                    inAppSkuDetails.put(sd.getProductId(), sd);
                                } else if (skuType.equals(BillingClient.ProductType.SUBS)) {
                                    subsSkuDetails.put(sd.getProductId(), sd);
                                }
                                return;
                            }
                        }
                    }
                    if (null != billingListener) {
                        DebugLog.e("launchBillingFlow: billingListener != null 111");
                        billingListener.onFail(context.getString(R.string.gg_purchase_not_ready));
                    }
                }
            });
        } else {
            // Cache hit: launch at once without a query.
            launchGGBillingFolow(pay.getPlayer_id(), pay.getServer_id(), sd);
        }
    }

    /**
     * Builds flow params for one product, puts the player and server ids in the account and
     * profile fields, and starts the flow from the init Activity. Only an OK launch result is
     * logged; the purchase outcome still comes through onPurchasesUpdated.
     */
    private void launchGGBillingFolow(String player_id, String server_id, ProductDetails sd){
        try {
            PelsaBexSDK.getInstance().getRegisterObj().getData().getUser().getId();
        } catch (Exception e) {
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(sd)
                .build()
        );

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(player_id)
                .setObfuscatedProfileId(server_id)
                .build();
        DebugLog.i("launchGGBillingFolow: ");
        Activity activity = (Activity) context;
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            DebugLog.d("billingResult: " + billingResult.getResponseCode());
        }
    }

    /**
     * Called from the connection listener after an OK setup. It loads details for both product
     * types so cache-only launches can find them.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        DebugLog.d("onBillingSetupFinished");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySkuDetails(BillingClient.ProductType.INAPP);
            querySkuDetails(BillingClient.ProductType.SUBS);
        }
    }

    /**
     * Consumes an in-app purchase so Play lets it be bought again. The consume result is only
     * logged, whether it succeeds or fails, and nothing reaches the billing listener.
     */
    private void consumeAsync(String purchaseToken) {
        if (null == billingClient)
            return;
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    DebugLog.d("Đã mua thành công！");
                } else {
                    DebugLog.e("Mua Thất bại,responseCode:" + billingResult.getResponseCode() + ",msg:" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges a subscription purchase. Only a failed acknowledgement is logged, and the
     * billing listener is not told.
     */
    private void acknowledgePurchase(String purchaseToken) {
        if (null == billingClient)
            return;
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    DebugLog.e("Xác nhận mua hàng không thành công" + ",responseCode:" + billingResult.getResponseCode() + ",msg:" + billingResult.getDebugMessage());
                }
            }
        };
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Fetches details for every id in the static list of the given type in one request, and stores
     * the results in the matching cache, overwriting entries with the same id. An empty list, or a
     * type other than INAPP or SUBS, returns before any request.
     */
    private void querySkuDetails(@BillingClient.ProductType String sType) {

        List<String> skuList = new ArrayList<>();
        if (sType.equals(BillingClient.ProductType.INAPP)) {
            Collections.addAll(skuList, inAppSKUS);
        } else if (sType.equals(BillingClient.ProductType.SUBS)) {
            Collections.addAll(skuList, subsSKUS);
        }
        DebugLog.d("skulst " + skuList.size());
        if (skuList.isEmpty())
            return;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String product : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType(sType)
                    .build());

        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        // check billingResult
                        // process returned productDetailsList

                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        // Only OK changes state. Every other response code is just logged and
                        // leaves the caches as they were.
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                DebugLog.i("onSkuDetailsResponse: " + responseCode + " " + debugMessage + " " + list.size());
                                if (null != list) {
                                    if (sType.equals(BillingClient.ProductType.INAPP)) {
                                        for (ProductDetails sd : list) {
                                            DebugLog.d("query response:" + sd.getProductId());
                                            inAppSkuDetails.put(sd.getProductId(), sd);
                                        }
                                    } else if (sType.equals(BillingClient.ProductType.SUBS)) {
                                        for (ProductDetails sd : list) {
                                            subsSkuDetails.put(sd.getProductId(), sd);
                                        }
                                    }
                                    DebugLog.i("onSkuDetailsResponse: count " + inAppSkuDetails.size());
                                }
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                DebugLog.i("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            // These response codes are not expected.
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            case BillingClient.BillingResponseCode.ERROR:
                                DebugLog.e("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            default:
                                DebugLog.wtf("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        }
                    }
                }
        );
    }

    /**
     * Restarts the connection. startBillingConnection registers its own listener, so disconnects
     * of that connection reach its log-only handler, not this method.
     */
    @Override
    public void onBillingServiceDisconnected() {
        DebugLog.d("onBillingServiceDisconnected");
        startBillingConnection();
    }

    /**
     * Purchase callback registered in init for every flow this client launches. A user cancel
     * gives onFail(null), so a null message marks a cancel; every other failure carries a resource
     * message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        // Cleared first, so any result, success or failure, ends the in-progress state.
        isPurchasing = false;
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated:" + responseCode + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // One update can carry several purchases; each is checked and reported on its own.
                for (Purchase purchase : purchaseList) {
                    checkOrder(purchase);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                if (null != billingListener) {
                    billingListener.onFail(null);
                }
                DebugLog.i("onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if (null != billingListener) {
                    billingListener.onFail(context.getString(R.string.user_already_owner_item));
                }
                DebugLog.i("onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                if (null != billingListener) {
                    billingListener.onFail(context.getString(R.string.gg_purchase_failed));
                }
                DebugLog.i("onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            // Any other code, such as a service or network error, is reported as a generic
            // purchase failure.
            default:
                if (null != billingListener) {
                    billingListener.onFail(context.getString((R.string.gg_purchase_failed)));
                }
                break;
        }
    }

    /**
     * Picks how to finish a purchase: ids in the subscription cache are acknowledged, and all
     * others are consumed. With "vip" cached as a subscription, a "vip" purchase is acknowledged,
     * while an id that is not cached is consumed.
     */
    private void afterVerified(String productId, String purchaseToken) {
        if (isSubscription(productId)) {
            acknowledgePurchase(purchaseToken);
        } else {
            consumeAsync(purchaseToken);
        }
    }


    /**
     * Finishes and reports one purchase from onPurchasesUpdated. Any state other than PURCHASED,
     * such as PENDING, becomes a failure. A purchase with no products returns without any
     * callback.
     */
    public void checkOrder(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (null != billingListener) {
                billingListener.onFail(context.getString((R.string.gg_purchase_failed)));
            }
            return;
        }
        DebugLog.d("payload " + purchase.getOriginalJson());
        DebugLog.d("signature " + purchase.getSignature());
        String purchaseToken = purchase.getPurchaseToken();
        List<String> products = purchase.getProducts();
        if (null == products || products.size() <= 0) {
            return;
        }
        // For each product, the finish request is sent first and onSuccess follows at once,
        // without waiting for the asynchronous consume or acknowledge. All products share the
        // purchase's single token.
        for (String sku : products) {
            afterVerified(sku, purchaseToken);
            if (null != billingListener) {
                billingListener.onSuccess(sku, purchaseToken, purchase.getOriginalJson(), purchase.getOrderId(), purchase.getSignature());
            }
        }
    }

    /**
     * Depends only on the subscription cache. A product's details must be cached before its
     * purchase is checked, or it is consumed instead of acknowledged.
     */
    private boolean isSubscription(String skuId) {
        ProductDetails sd = subsSkuDetails.get(skuId);
        return null != sd;
    }

    /**
     * Purchase outcome callback. At most one is held, and each launch replaces it. onSuccess fires
     * once per product of a completed purchase.
     */
    public interface BillingListener {
        void onSuccess(String skuId, String purchaseToken, String originalJson, String orderId, String signature);

        /**
         * msg is null when the user cancelled; otherwise it is a localized message from resources.
         */
        void onFail(String msg);
    }
}
