/*
 * Relays commands from a Unity host activity to the PelsaBex SDK and relays the SDK's results back
 * through a game-side callback. The public command methods run on the never-shown static
 * _instance: each one starts a fresh Bridge activity with a command code in its intent extras.
 * That activity's onCreate registers itself with the SDK and dispatches on the code, and each SDK
 * result is forwarded to pelsaBexEventCallback before the activity finishes. Static state shared
 * across instances includes unityActivity, sdkInstance, pelsaBexEventCallback and
 * _waitForCallback. unityActivity must be set before InitPelsaBexSDK, and InitPelsaBexSDK must run
 * before any other command.
 */
package com.pribevan.sgc.esgamebridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import vn.pelsabex.sdk.PelsaBexCallback;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.util.NSFacebookLogin;
import vn.pelsabex.sdk.util.NSGoogleLogin;

public class Bridge extends AppCompatActivity implements PelsaBexCallback {

    /**
     * The host activity used to build and launch every bridge intent and to initialise the SDK; it
     * must be set before any command runs, or ExecuteCommand dereferences null.
     */
    public static Activity unityActivity;

    /**
     * Game-side events; unlike the SDK callback, onLoginSuccess passes only the user id, not the
     * full User.
     */
    public interface PelsaBexEventCallback
    {
        void onLoginSuccess(String message, int regVia, int userId);
        void onLoginFailure(String errorMsg, int errorCode);
        void onLogout();
        void onViewClose();
        void onGGBillingResult(boolean success, String data);
        void onWebBillingResult(String itemId, int price);
        void onError(String errorMessage);
    }

    /**
     * Set by InitPelsaBexSDK; each forward checks it for null, so events arriving before init are
     * dropped.
     */
    public static PelsaBexEventCallback pelsaBexEventCallback;

    protected static final String LOG_TAG = "PelsaBexBridge";

    protected static final String CMD_TYPE = "CMD_TYPE";

    /**
     * The command codes below are written by ExecuteCommand and read by the switch in onCreate.
     */
    protected static final int CMD_TYPE_INIT = 0;

    protected static final int CMD_TYPE_LOGIN = 1;

    protected static final int CMD_TYPE_LOGOUT = 2;

    protected static final int CMD_TYPE_PURCHASE = 3;

    protected static final int CMD_TYPE_PURCHASE_WEB = 4;

    protected static final int CMD_TYPE_SHOW_WEB_SUPPORT_PAGE = 5;

    protected static final String PRODUCT_ID = "PRODUCT_ID";

    protected static final String SERVER_ID = "SERVER_ID";

    protected static final String PLAYER_ID = "PLAYER_ID";

    protected static final String EXTRA_DATA = "EXTRA_DATA";

    public static PelsaBexSDK sdkInstance;

    /**
     * Static, so it is shared by every Bridge instance; it marks a launch that may end without an
     * SDK result and must be closed from onResume.
     */
    private static boolean _waitForCallback = false;

    /**
     * Created with new rather than launched by Android, so it has no window; the command methods
     * run on it and only build intents from unityActivity.
     */
    private static final Bridge _instance = new Bridge();

    public static Bridge getInstance()
    {
        return _instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onCreate");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Dim amount 0 with the dim flag set leaves the activity behind visible and undarkened.
        window.setDimAmount(0);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Registers this launched instance as the SDK callback, so results arrive here and
        // finish() closes this activity.
        PelsaBexSDK.init(this, this);

        // sdkInstance is set only by InitPelsaBexSDK, which must have run first.
        if(sdkInstance != null) {
            Intent intent = getIntent();
            // Defaults to -1 when the extra is missing; that matches no case, so nothing is
            // dispatched.
            int cmdType = intent.getIntExtra(CMD_TYPE, -1);
            switch(cmdType) {
                case CMD_TYPE_PURCHASE:
                case CMD_TYPE_PURCHASE_WEB:
                    String productID = intent.getStringExtra(PRODUCT_ID);
                    String serverID = intent.getStringExtra(SERVER_ID);
                    String playerID = intent.getStringExtra(PLAYER_ID);
                    String extraData = intent.getStringExtra(EXTRA_DATA);

                    if(cmdType == CMD_TYPE_PURCHASE) {
                        // The flag is set inside the delayed runnable, so the first onResume after
                        // launch sees it false; only a later resume, such as returning from the
                        // billing UI, triggers the close timer.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                _waitForCallback = true;
                                sdkInstance.inAppBillingWithSkuType(productID,
                                        "inapp",
                                        serverID,
                                        playerID,
                                        extraData);
                            }
                        }, 1000);
                    }
                    else if(cmdType == CMD_TYPE_PURCHASE_WEB) {
                        // Runs at once and leaves the flag unset, so this launch closes only
                        // through onWebBillingResult or onActivityResult.
                        sdkInstance.inAppBillingWeb(productID,
                                serverID,
                                playerID,
                                extraData);
                    }
                    break;
                case CMD_TYPE_SHOW_WEB_SUPPORT_PAGE:
                    // Set so that returning from the support page closes the bridge through
                    // onResume.
                    _waitForCallback = true;
                    sdkInstance.showWebSupportPage();
                    break;
                case CMD_TYPE_LOGIN:
                    sdkInstance.startSignin();
                    break;
                case CMD_TYPE_INIT:
                    // Checks the stored session, then hands the launching intent to the SDK.
                    sdkInstance.checkSessionUser();
                    sdkInstance.handleIntent(getIntent());
                    break;
                case CMD_TYPE_LOGOUT:
                    sdkInstance.logout();
                    break;
            }
        }
        else {
            NotifyUnityError("PelsaBexSDK instance not found.");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onActivityResult " + requestCode + ", " + resultCode + ", " + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Each handler gets every result, and the activity finishes whatever the request code was.
        NSFacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        NSGoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        PelsaBexSDK.getInstance().onActivityResult(requestCode, resultCode, data);

        finish();
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onResume");
        super.onResume();

        // Checks the flag again after 1000 ms, so a billing result that arrives just after resume
        // clears it and closes the activity itself.
        if(_waitForCallback) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(_waitForCallback) {
                        Log.d(LOG_TAG, "!!!!!!!!!!!! _waitForCallback set to false and finish!");
                        _waitForCallback = false;
                        finish();
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onDestroy");
        if(pelsaBexEventCallback != null) {
            // Fires on every Bridge destroy, including the error path in onCreate.
            pelsaBexEventCallback.onViewClose();
        }

        super.onDestroy();
    }

    public void InitPelsaBexSDK(PelsaBexEventCallback callback) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! InitPelsaBexSDK");
        // Registers _instance, not a launched activity, as the SDK callback; sdkInstance must be
        // set before ExecuteCommand, because the new activity's onCreate checks it.
        PelsaBexSDK.initApplication(unityActivity);
        PelsaBexSDK.init(unityActivity, this);
        sdkInstance = PelsaBexSDK.getInstance();
        pelsaBexEventCallback = callback;
        // The INIT launch makes the SDK check the session and handle the intent.
        ExecuteCommand(CMD_TYPE_INIT);
    }

    public void Login() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! Login");
        ExecuteCommand(CMD_TYPE_LOGIN);
    }

    public void Logout() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! Logout");
        ExecuteCommand(CMD_TYPE_LOGOUT);
    }

    public void DoGGBillingPurchase(String productID, String serverID, String playerID, String extraData) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! DoGGBillingPurchase");
        ExecuteCommand(CMD_TYPE_PURCHASE, productID, serverID, playerID, extraData);
    }

    public void DoWebBillingPurchase(String productID, String serverID, String playerID, String extraData) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! DoWebBillingPurchase");
        ExecuteCommand(CMD_TYPE_PURCHASE_WEB, productID, serverID, playerID, extraData);
    }

    public void ShowWebSupportPage() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! ShowWebSupportPage");
        ExecuteCommand(CMD_TYPE_SHOW_WEB_SUPPORT_PAGE);
    }

    @Override
    public void onLoginSuccess(String message, int regVia, User user) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onLoginSuccess");

        if(pelsaBexEventCallback != null) {
            // Only the user id is passed on.
            pelsaBexEventCallback.onLoginSuccess(message, regVia, user.getId());
        }

        finish();
    }

    @Override
    public void onLoginFailure(String error, int errorCode) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onLoginFailure");

        if(pelsaBexEventCallback != null) {
            pelsaBexEventCallback.onLoginFailure(error, errorCode);
        }

        finish();
    }

    @Override
    public void onLogout() {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onLogout");

        if(pelsaBexEventCallback != null) {
            pelsaBexEventCallback.onLogout();
        }

        finish();
    }

    public void onGGBillingResult(boolean isSuccess, String message) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onGGBillingResult");

        if(pelsaBexEventCallback != null) {
            pelsaBexEventCallback.onGGBillingResult(isSuccess, message);
        }

        // Clearing the flag stops a pending onResume runnable from acting.
        if(_waitForCallback) {
            Log.d(LOG_TAG, "!!!!!!!!!!!! _waitForCallback set to false!");
            _waitForCallback = false;
        }

        finish();
    }

    @Override
    public void onGGBillingResult(boolean isSuccess, String productId, String message) {
        // productId is dropped; only success and message are forwarded.
        onGGBillingResult(isSuccess, message);
    }

    @Override
    public void onWebBillingResult(String itemId, int price) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onWebBillingResult");

        // Shows the item id and price on screen before forwarding.
        Toast.makeText(this, "onWebBillingResult itemId " + itemId + " price " + price, Toast.LENGTH_SHORT).show();
        if(pelsaBexEventCallback != null) {
            pelsaBexEventCallback.onWebBillingResult(itemId, price);
        }

        finish();
    }

    @Override
    public void onUserInfoChange(User user) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onUserInfoChange");
    }

    @Override
    public void onFireBaseTokenChange(String token) {

    }

    @Override
    public void onNotifyChangePassword(Integer messageCode) {

    }

    @Override
    public void onDeleteAccountCallback(boolean result) {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "!!!!!!!!!!!! onNewIntent");
        super.onNewIntent(intent);
        // Intents delivered to an already running bridge also go to the SDK.
        PelsaBexSDK.getInstance().handleIntent(intent);
    }

    protected void ExecuteCommand(int commandType) {
        Intent i = new Intent(unityActivity, Bridge.class);
        i.putExtra(CMD_TYPE, commandType);
        // Request code 1; the result is delivered to unityActivity, not to this bridge.
        unityActivity.startActivityForResult(i, 1);
    }

    protected void ExecuteCommand(int commandType, String productID, String serverID, String playerID, String extraData) {
        Intent i = new Intent(unityActivity, Bridge.class);
        i.putExtra(CMD_TYPE, commandType);
        i.putExtra(PRODUCT_ID, productID);
        i.putExtra(SERVER_ID, serverID);
        i.putExtra(PLAYER_ID, playerID);
        i.putExtra(EXTRA_DATA, extraData);
        unityActivity.startActivityForResult(i, 1);
    }

    protected void NotifyUnityError(String message) {
        // Does nothing when no callback is registered.
        if(pelsaBexEventCallback != null) {
            pelsaBexEventCallback.onError(message);
        }
    }
}
