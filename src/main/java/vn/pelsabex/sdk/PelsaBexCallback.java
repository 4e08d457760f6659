package vn.pelsabex.sdk;

import vn.pelsabex.sdk.model.User;

/**
 * Events the SDK reports back to the game; Bridge implements it and registers itself through
 * PelsaBexSDK.init.
 */
public interface PelsaBexCallback {

	void onLoginSuccess(String message, int regVia, User user);

	void onLoginFailure(String error, int errorCode);

	void onLogout();

	void onGGBillingResult(boolean isSuccess, String productId, String message);

	void onWebBillingResult(String itemId, int price);

	void onUserInfoChange(User user);

    void onFireBaseTokenChange(String token);

	void onNotifyChangePassword(Integer messageCode);

	void onDeleteAccountCallback(boolean result);

}
