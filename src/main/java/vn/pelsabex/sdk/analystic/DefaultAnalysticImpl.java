/*
 * Fulfils the analytics contract with empty bodies, so every call, including setup, does nothing
 * and returns normally for any input, null included.
 */
package vn.pelsabex.sdk.analystic;

import java.util.Map;

import vn.pelsabex.sdk.SDKConfig;
import vn.pelsabex.sdk.model.User;

public class DefaultAnalysticImpl implements Analystic {
    @Override
    public void init(SDKConfig config) {

    }

    @Override
    public void logLoginEvent(User user) {

    }

    @Override
    public void logRegisterEvent(User user) {

    }

    @Override
    public void logPurchaseEvent(String productId, String price) {

    }

    @Override
    public void logEvent(String eventName, Map<String, String> params) {

    }


}
