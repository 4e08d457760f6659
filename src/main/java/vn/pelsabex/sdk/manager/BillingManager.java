/*
 * Keeps pending payment records as one JSON map from order id to PaymentWaitingCache, stored in a
 * single shared-preferences entry. Every add or remove reads the whole map, changes it, and writes
 * all of it back. getPayment gives BillingReSendTask one entry per pass, and the task removes that
 * entry once the server has answered. Read and write failures are swallowed, so callers see null
 * or an unchanged cache rather than an exception.
 */
package vn.pelsabex.sdk.manager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import vn.pelsabex.sdk.model.PaymentWaitingCache;
import vn.pelsabex.sdk.util.SharePreferencesManager;

/**
 * Save payment process data to recall
 */
public class BillingManager {
    /**
     * Every entry lives under this one preference key, so saving a map replaces all earlier
     * entries.
     */
    private static String cacheKey = "billing_resend";

    /**
     * Returns whichever entry the map's iteration yields first, or null when the map is empty or
     * reading throws.
     */
    public static PaymentWaitingCache getPayment() {
        try {
            Map<String, PaymentWaitingCache> caches = getCaches();
            if (caches.size() > 0) {
                for (String orderId : caches.keySet()) {
                    return caches.get(orderId);
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * An order id that is already present is replaced. A null cache throws inside the try, so
     * nothing is saved.
     */
    public static void addPaymentCache(PaymentWaitingCache cache) {
        try {
            Map<String, PaymentWaitingCache> caches = getCaches();
            caches.put(cache.getOrderId(), cache);
            saveCaches(caches);
        } catch (Exception e) {

        }
    }

    /**
     * An unknown order id leaves the map as it was, but it is still written back.
     */
    public static void removePaymentCache(String orderId) {
        try {
            Map<String, PaymentWaitingCache> caches = getCaches();
            caches.remove(orderId);
            saveCaches(caches);
        } catch (Exception ex) {
        }
    }

    /**
     * A missing, empty or unparsable stored value gives a new empty HashMap, so callers can put
     * into the result directly.
     */
    public static Map<String, PaymentWaitingCache> getCaches() {
        Map<String, PaymentWaitingCache> orders;
        String json = SharePreferencesManager.getInstance().getValue(cacheKey);
        if (TextUtils.isEmpty(json)) {
            orders = new HashMap<>();
        } else {
            try {
                Type type = new TypeToken<Map<String, PaymentWaitingCache>>() {
                }.getType();

                orders = new Gson().fromJson(json, type);
            } catch (Exception e) {
                orders = new HashMap<>();
            }
        }
        return orders;
    }

    /**
     * The serialised map overwrites the previous stored value completely.
     */
    public static void saveCaches(Map<String, PaymentWaitingCache> orders) {
        SharePreferencesManager.getInstance().setValue(cacheKey, new Gson().toJson(orders));
    }
}
