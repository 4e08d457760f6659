/*
 * Defines the analytics contract: a setup call that takes the SDK config, and calls that record
 * login, registration, purchase and named custom events.
 */
package vn.pelsabex.sdk.analystic;

import java.util.Map;

import vn.pelsabex.sdk.SDKConfig;
import vn.pelsabex.sdk.model.User;

public interface Analystic {

    void init(SDKConfig config);

    void logLoginEvent(User user);

    void logRegisterEvent(User user);

    void logPurchaseEvent(String productId, String price);

    void logEvent(String eventName, Map<String, String> params);

}
