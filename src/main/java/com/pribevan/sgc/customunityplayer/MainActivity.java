/*
 * Runs Unity inside the unity_frame of the pelsabex_unity_wraper layout and forwards lifecycle,
 * input and memory events to the UnityPlayer. Public methods called from Unity post PelsaBexSDK
 * calls to the UI thread. SDK callbacks are turned into small data classes, serialized with Gson,
 * and sent back to Unity. onCreate has to run first because it initializes the SDK and creates
 * mUnityPlayer, which the lifecycle and input methods use.
 */
package com.pribevan.sgc.customunityplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import vn.pelsabex.sdk.PelsaBexCallback;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.SDKConfig;
import vn.pelsabex.sdk.customviews.FloatingView;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.NSFacebookLogin;
import vn.pelsabex.sdk.util.NSGoogleLogin;

/**
 * Hosts the Unity player and relays PelsaBex SDK calls and callbacks between Unity and the SDK.
 * Results reach Unity as UnitySendMessage calls to the "PelsaBexListener" object, so that object
 * name and the method names must match the Unity side.
 */
public class MainActivity extends Activity implements PelsaBexCallback {

    /**
     * Null until onCreate creates it.
     */
    protected UnityPlayer mUnityPlayer;

    /**
     * Gson writes the public field names as JSON keys, so renaming message, code or user changes
     * what Unity receives. code carries the login type.
     */
    public static class LoginSuccessData {
        public String message;
        public int code;
        public User user;

        public LoginSuccessData(String message, int code, User user) {
            this.message = message;
            this.code = code;
            this.user = user;
        }
    }

    /**
     * The constructor takes (code, message), the reverse of onLoginFailure's (message, errorCode)
     * order.
     */
    public static class LoginFailureData {
        public int code;
        public String message;

        public LoginFailureData(int code, String message) {
            this.message = message;
            this.code = code;
        }
    }

    public static class GGBillingResultData {
        public int success;  // 0 false, 1 true
        public String sku;
        public String orderID;

        public GGBillingResultData(int success, String sku, String orderID)
        {
            this.success = success;
            this.sku = sku;
            this.orderID = orderID;
        }
    }

    /**
     * Serialized as {"itemID":..., "price":...} for OnWebBillingResult.
     */
    public static class WebBillingResultData {
        public String itemID;
        public int price;

        public WebBillingResultData(String itemID, int price) {
            this.itemID = itemID;
            this.price = price;
        }
    }

    /**
     * Points at the most recently created instance; it is set only at the end of onCreate.
     */
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since Android rejects window features once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pelsabex_unity_wraper);

        // Initializes the SDK before any PelsaBexSDK.getInstance() call below.
        PelsaBexSDK.init(this, this);

        String commandLine = getIntent().getStringExtra("unity");
        // The "unity" extra may be absent, so a null command line goes through the hook. Its
        // result is written back into the intent before the UnityPlayer is created.
        commandLine = updateUnityCommandLineArguments(commandLine);
        FrameLayout frame = findViewById(R.id.unity_frame);
        FloatingView floatView = findViewById(R.id.floatingView);
        getIntent().putExtra("unity", commandLine);
        PelsaBexSDK.getInstance().setFloatingView(floatView);
        
        mUnityPlayer = new UnityPlayer(this);
        frame.addView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // The launching intent goes to the SDK here; later intents arrive through onNewIntent.
        PelsaBexSDK.getInstance().handleIntent(getIntent());
        // Assumes the player's first child is a SurfaceView; any other view type makes this cast
        // throw ClassCastException. setWillNotDraw(false) lets the surface's own drawing run.
        SurfaceView unitySurface = (SurfaceView)mUnityPlayer.getChildAt(0);
        unitySurface.setWillNotDraw(false);
        currentActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook login, the Google login and the SDK, in that order.
        NSFacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        NSGoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        PelsaBexSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so that later getIntent calls see this one, not the launch
        // intent.
        setIntent(intent);
        PelsaBexSDK.getInstance().handleIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Unity is shut down before the activity's own teardown, and the SDK is cleaned up last.
        mUnityPlayer.quit();
        super.onDestroy();
        PelsaBexSDK.getInstance().onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        // Fires on every resume, including the first one after onCreate, with an empty payload.
        UnityPlayer.UnitySendMessage("PelsaBexListener", "OnViewClose", "");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical trim level is passed on to Unity; other levels go to the superclass
        // alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Multi-key events go straight to Unity. All other key events take normal dispatch, which
        // reaches onKeyDown and onKeyUp, and those inject them as well.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /**
     * runOnUiThread runs the call at once when already on the UI thread and otherwise posts it, so
     * these bridge methods can return before the SDK call runs.
     */
    public void setConfig(final String appsflyerDevKey, final int clientId, final String clientSecret, final String ggId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().setConfig(appsflyerDevKey, clientId, clientSecret, ggId);
            }
        });
    }

    public void checkSession() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().checkSessionUser();
            }
        });
    }

    public void login() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Makes the same SDK call as checkSession.
                PelsaBexSDK.getInstance().checkSessionUser();
            }
        });
    }

    public void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().logout();
            }
        });
    }

    public void billing(final String productID, final String serverId, final String playerId, final String extraData) {
        DebugLog.d("billing from Unity: " + productID + ", " + serverId + ", " + playerId + ", " + extraData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The SKU type is fixed to "inapp"; all four arguments are logged first.
                PelsaBexSDK.getInstance().inAppBillingWithSkuType(productID, "inapp",serverId, playerId, extraData);
            }
        });
    }

    public void billingWeb(final String productID, final String serverId, final String playerId, final String extraData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().inAppBillingWeb(productID, serverId, playerId, extraData);
            }
        });
    }

    public void setEnableFloatingView(final boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().setEnableFloatingView(status);
            }
        });
    }

    public void startInGameMain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().startInGameMain();
            }
        });
    }

    public void setProductItems(final String[] inAppSKUS, final String[] subsSKUS) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().setProductItems(inAppSKUS, subsSKUS);
            }
        });
    }

    public void openGiftForm(final String playerId, final String serverId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PelsaBexSDK.getInstance().openGiftCodeForm(playerId, serverId);
            }
        });
    }

    /**
     * Unlike the other bridge methods, this runs on the caller's thread and changes the SDK config
     * object in place.
     */
    public void setSDKConfig(int clientId, String clientSecret) {
        DebugLog.d("setSDKConfig, clientId = " + clientId);
        SDKConfig sdkConfig = PelsaBexSDK.getInstance().getSdkConfig();
        sdkConfig.setClientId(clientId);
        sdkConfig.setClientSecret(clientSecret);
    }

    @Override
    public void onLoginSuccess(String message, int loginType, User user) {
        // For example, login type 2 serializes as {"message":...,"code":2,"user":{...}}. Gson
        // skips null fields by default, so a null user gives no "user" key.
        String jsonMsg =
                new Gson().toJson(new LoginSuccessData(message, loginType, user));
        UnityPlayer.UnitySendMessage("PelsaBexListener", "OnLoginSuccess", jsonMsg);
    }

    @Override
    public void onLoginFailure(String message, int errorCode) {
        String jsonMsg =
                new Gson().toJson(new LoginFailureData(errorCode, message));
        UnityPlayer.UnitySendMessage("PelsaBexListener", "OnLoginFailure", jsonMsg);
    }

    @Override
    public void onLogout() {
        UnityPlayer.UnitySendMessage("PelsaBexListener", "OnLogout", "");
    }

    @Override
    public void onGGBillingResult(boolean success, String sku, String orderID) {
        // The flag becomes 1 or 0. For example, a failed purchase serializes as
        // {"success":0,"sku":...,"orderID":...}.
        String jsonMsg = new Gson().toJson(new GGBillingResultData(success? 1: 0, sku, orderID));
        UnityPlayer.UnitySendMessage("PelsaBexListener", "OnGGBillingResult", jsonMsg);
    }

    @Override
    public void onWebBillingResult(String itemID, int price) {
        String jsonMsg = new Gson().toJson(new WebBillingResultData(itemID, price));
        UnityPlayer.UnitySendMessage("PelsaBexListener", "OnWebBillingResult", jsonMsg);
    }

    /**
     * This callback and the three that follow are accepted from the SDK but send nothing to Unity.
     */
    @Override
    public void onFireBaseTokenChange(String newToken) {

    }

    @Override
    public void onUserInfoChange(User user) {

    }

    @Override
    public void onDeleteAccountCallback(boolean status) {

    }

    @Override
    public void onNotifyChangePassword(Integer messageCode) {

    }

    // Override this to tweak the command line arguments passed to the Unity player; called from onCreate.
    // @param cmdLine the current command line arguments, may be null
    // @return the modified command line string or null
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // Returns the input unchanged, including null.
        return cmdLine;
    }
}
