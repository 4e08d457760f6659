/*
 * Runs an account, payment and messaging SDK as one shared instance: init creates or reuses it and
 * binds it to the current activity and the game's listener. Every later call goes through that
 * activity, the tokens and user stored through Utils, and the REST client. Most network calls
 * subscribe on the RxJava io scheduler and observe on the Android main thread before touching
 * dialogs or the listener. Login ends in onLoginResult, which either finishes at once through
 * onLoginDone or first opens the upgrade screen. Google purchases are checked for blocking,
 * charged, cached and verified on the server; web purchases open a page whose result comes back
 * through onActivityResult.
 */
package vn.pelsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.analystic.Analystic;
import vn.pelsabex.sdk.analystic.DefaultAnalysticImpl;
import vn.pelsabex.sdk.customviews.FloatingView;
import vn.pelsabex.sdk.customviews.NSDialogLoading;
import vn.pelsabex.sdk.dashboard.DialogLoadWebView;
import vn.pelsabex.sdk.login.ESMainActivity;
import vn.pelsabex.sdk.login.ESWebActivity;
import vn.pelsabex.sdk.login.MessagePopUp;
import vn.pelsabex.sdk.manager.BillingManager;
import vn.pelsabex.sdk.manager.BillingReSendTask;
import vn.pelsabex.sdk.messaging.FirebaseMesagingHelper;
import vn.pelsabex.sdk.model.BlockedPaymentResponse;
import vn.pelsabex.sdk.model.ESConfig;
import vn.pelsabex.sdk.model.PaymentWaitingCache;
import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.sdkanalystic.ESGAnalystic;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.DynamicLinkHelper;
import vn.pelsabex.sdk.util.GoogleBilling;
import vn.pelsabex.sdk.util.NSFacebookLogin;
import vn.pelsabex.sdk.util.NSGoogleLogin;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;
import vn.pelsabex.sdk.worker.PingWorker;

/**
 * The SDK: the game's calls, the screens' shared state, and the results handed to the game's
 * PelsaBexCallback. Screens are started for result from the SDK's activity (the context given to
 * init), which passes its results back through onActivityResult.
 */
public class PelsaBexSDK {
    /**
     * Request codes for startActivityForResult; onActivityResult acts on REQUEST_LOGIN and
     * REQUEST_WEB_PURCHASE.
     */
    public static final int REQUEST_LOGIN = 2201;
    public static final int REQUEST_UPGRADE_LOGIN = 2202;
    public static final int REQUEST_WEB_PURCHASE = 2203;
    /**
     * Result codes the login and web screens must set for onActivityResult to count a success; any
     * other code is handled as the screen being closed.
     */
    public static final int RESULT_LOGIN = 22;
    public static final int RESULT_WEB_PURCHASE = 168;
    /**
     * PingWorker first runs at once, then every 60 seconds.
     */
    static final long PING_INTERVAL_SECONDS = 60;
    /**
     * showWebSupportPage appends the current access token to this prefix.
     */
    static final String SUPPORT_URL = "https://help.gamesupport.example/?token=";
    static final String PRIVACY_URL = "https://help.gamesupport.example/privacy";
    /**
     * Content type passed as the first argument of most REST calls.
     */
    private static final String JSON = "application/json";

    /**
     * The SDK screens' language; null keeps the device language.
     */
    public static String lang;

    /**
     * Null until the first init, so getInstance returns null before that.
     */
    private static PelsaBexSDK instance;

    /**
     * The context given to the latest init; the methods that start screens for result or use a
     * fragment manager cast it to Activity.
     */
    private Context context;
    private PelsaBexCallback callback;
    private SDKConfig sdkConfig;
    /**
     * Starts with defaults and is replaced only when the settings request succeeds with data.
     */
    private ESConfig config = ESConfig.initDefault();
    private Register registerObj;
    /**
     * Calls made before the first start go to the default implementation; start then replaces it
     * once.
     */
    private Analystic analystic = new DefaultAnalysticImpl();
    private ESSDKResumeCallback essdkResumeCallback;
    private FloatingView floatingView;
    /**
     * One loading dialog shared by every showLoading call outside the SDK screen.
     */
    private final NSDialogLoading dialogLoading = new NSDialogLoading();
    /**
     * Non-null once the first-time work in start has run; onDestroy resets it so the next init
     * runs that work again.
     */
    private ScheduledExecutorService pingExecutor;
    private ExecutorService resendExecutor;

    public static PelsaBexSDK getInstance() {
        return instance;
    }

    /**
     * Starts the libraries the whole app shares.
     */
    public static void initApplication(Activity activity) {
        SharePreferencesManager.getInstance().init(activity);
        // Checks for an existing app first, so repeated calls leave the one already set up.
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity);
        }
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
    }

    /**
     * Makes context the SDK's activity and callback the game's listener. The first call also
     * fetches the server settings and starts analytics, the push token, the ping and the resend
     * queue.
     */
    public static void init(Context context, PelsaBexCallback callback) {
        // Later calls reuse the same instance and only rebind it.
        if (instance == null) {
            instance = new PelsaBexSDK();
        }
        instance.start(context, callback);
    }

    private void start(Context context, PelsaBexCallback callback) {
        // Every call rebinds the activity and listener, even when the first-time work is skipped.
        this.context = context;
        this.callback = callback;
        SharePreferencesManager.getInstance().init(context);
        // Taken before anything starts, so this call knows whether it is the first since creation
        // or since onDestroy.
        boolean first = pingExecutor == null;
        // Built from the context only once; a config set earlier through setConfig is kept.
        if (sdkConfig == null) {
            sdkConfig = new SDKConfig(context);
        }
        // Google login, billing and the notification permission request run on every init, the
        // last only for an AppCompatActivity.
        NSGoogleLogin.init(sdkConfig.getGgId());
        GoogleBilling.getInstance().init(context);
        if (context instanceof AppCompatActivity) {
            FirebaseMesagingHelper.askNotificationPermission((AppCompatActivity) context);
        }
        // Repeat calls stop here.
        if (!first) {
            return;
        }
        if (context instanceof Activity) {
            initApplication((Activity) context);
        }
        // Analytics is replaced and set up with sdkConfig, so it sees values set through setConfig
        // before init.
        analystic = new ESGAnalystic();
        analystic.init(sdkConfig);
        loadSettings();
        FirebaseMesagingHelper.getFirebaseMessagingToken();
        pingExecutor = Executors.newSingleThreadScheduledExecutor();
        // Zero initial delay, then a fixed 60-second period on its own thread.
        pingExecutor.scheduleAtFixedRate(new PingWorker(), 0, PING_INTERVAL_SECONDS, TimeUnit.SECONDS);
        resendExecutor = Executors.newSingleThreadExecutor();
        // BillingReSendTask is submitted once per first-time start, on a single-thread executor.
        resendExecutor.submit(new BillingReSendTask());
    }

    private void loadSettings() {
        RestAPI.getRestAPI().settings(sdkConfig.getClientId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // A failed call or empty data keeps the current config; errors are only
                    // logged.
                    if (response.getCode() == RESTCode.SUCCESS && response.getData() != null) {
                        config = response.getData();
                    }
                }, e -> DebugLog.e("settings: " + e.getMessage()));
    }

    /**
     * Stops the ping and the resend queue; the next init starts them again.
     */
    public void onDestroy() {
        // Both executors are created together in start, so both are stopped together; shutdownNow
        // interrupts tasks still running.
        if (pingExecutor != null) {
            pingExecutor.shutdownNow();
            resendExecutor.shutdownNow();
        }
        // Clearing it makes the next start take the first-time path again.
        pingExecutor = null;
    }

    public Context getContext() {
        return context;
    }

    public SDKConfig getSdkConfig() {
        return sdkConfig;
    }

    public void setConfig(String appsflyerDevKey, int clientId, String clientSecret, String ggId) {
        // Replaces the config and re-initializes Google login with the new id; since start builds
        // a config only when none exists, values set before init are kept.
        sdkConfig = new SDKConfig(appsflyerDevKey, clientId, clientSecret, ggId);
        NSGoogleLogin.init(ggId);
    }

    public ESConfig getConfig() {
        return config;
    }

    public Register getRegisterObj() {
        return registerObj;
    }

    public ESSDKResumeCallback getEssdkResumeCallback() {
        return essdkResumeCallback;
    }

    public void setEssdkResumeCallback(ESSDKResumeCallback essdkResumeCallback) {
        this.essdkResumeCallback = essdkResumeCallback;
    }

    /**
     * A random id made once and kept for this install.
     */
    public String getDevice_id() {
        // Generated on the first call and stored under "device_id"; each later call returns the
        // stored value.
        String deviceId = SharePreferencesManager.getInstance().getValue("device_id");
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharePreferencesManager.getInstance().setValue("device_id", deviceId);
        }
        return deviceId;
    }

    // ---------------------------------------------------------------- login

    /**
     * Logs in again with the stored refresh token, or opens the login screen.
     */
    public void checkSessionUser() {
        // Without a refresh token the login screen opens directly.
        if (Utils.getRefresh_token() == null) {
            startSignin();
            return;
        }
        requestRefreshToken()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(register -> {
                    // A success code continues the login; any other code or an error opens the
                    // login screen.
                    if (register.getCode() == RESTCode.SUCCESS) {
                        onLoginResult(register);
                    } else {
                        startSignin();
                    }
                }, e -> startSignin());
    }

    public void startSignin() {
        // Started with REQUEST_LOGIN so its result returns to onActivityResult through the SDK's
        // activity.
        Intent intent = new Intent(context, ESMainActivity.class);
        intent.putExtra(ESMainActivity.ES_START_TYPE_KEY, ESMainActivity.ES_START_TYPE_DEFAULT);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOGIN);
    }

    public void refreshToken(PelsaBexRefreshTokenCallback refreshTokenCallback) {
        // Nothing moves this to the main thread, so the callback runs on an io thread; on failure
        // it is not called and the result is only logged.
        requestRefreshToken().subscribe(register -> {
            if (register.getCode() == RESTCode.SUCCESS) {
                refreshTokenCallback.onRefreshToken(register);
            } else {
                DebugLog.e("refresh token: " + register.getMessage());
            }
        }, e -> DebugLog.e("refresh token: " + e.getMessage()));
    }

    /**
     * Asks for new tokens and stores them when they come.
     */
    private rx.Observable<Register> requestRefreshToken() {
        // Sends the stored refresh token, the device language and the client id and secret.
        return RestAPI.getRestAPI().refreshTokenUser(Utils.getRefresh_token(), Locale.getDefault().getLanguage(),
                        sdkConfig.getClientId(), sdkConfig.getClientSecret())
                .subscribeOn(Schedulers.io())
                .doOnNext(register -> {
                    if (register.getCode() == RESTCode.SUCCESS) {
                        Utils.setAccess_token(register.getData().getAuth().getAccess_token());
                        Utils.setRefresh_token(register.getData().getAuth().getRefresh_token());
                    }
                });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            // Success needs RESULT_LOGIN and a "data_user" extra holding the Register JSON;
            // anything else reaches the listener as a failure with the result code.
            if (resultCode == RESULT_LOGIN && data != null && data.hasExtra("data_user")) {
                onLoginResult(Register.fromJson(data.getStringExtra("data_user")));
            } else {
                callback.onLoginFailure("login closed", resultCode);
            }
        } else if (requestCode == REQUEST_WEB_PURCHASE) {
            // The price extra defaults to 0 when missing; the purchase is logged to analytics and
            // passed to the listener.
            if (resultCode == RESULT_WEB_PURCHASE && data != null && data.hasExtra(ESWebActivity.ITEM_ID)) {
                String itemId = data.getStringExtra(ESWebActivity.ITEM_ID);
                int price = data.getIntExtra(ESWebActivity.PRICE, 0);
                analystic.logPurchaseEvent(itemId, String.valueOf(price));
                callback.onWebBillingResult(itemId, price);
            } else {
                DebugLog.d("web purchase closed with no payment");
            }
        }
    }

    /**
     * A limited play-now account first goes through the upgrade screen, which ends the login with
     * onUpgradeAccountToLogin.
     */
    private void onLoginResult(Register register) {
        Integer limitation = register.getData().getUser().getPlay_now_limitation_method();
        // Null and 0 both mean no play-now limitation.
        if (limitation == null || limitation == 0) {
            onLoginDone(register);
            return;
        }
        // Stored before the upgrade screen opens, so registerObj is set when
        // onUpgradeAccountToLogin later completes the login.
        storeLogin(register);
        Intent intent = new Intent(context, ESMainActivity.class);
        intent.putExtra(ESMainActivity.ES_START_TYPE_KEY, ESMainActivity.ES_START_TYPE_UPGRADE);
        intent.putExtra(ESMainActivity.ES_START_UPGRADE_PARAM_KEY, true);
        ((Activity) context).startActivityForResult(intent, REQUEST_UPGRADE_LOGIN);
    }

    private void storeLogin(Register register) {
        User user = register.getData().getUser();
        if (user.getLoginType() == null) {
            // A session renewed by refresh token keeps the way it first logged in.
            user.setLoginType(Utils.getLoginType());
        }
        Utils.setAccess_token(register.getData().getAuth().getAccess_token());
        Utils.setRefresh_token(register.getData().getAuth().getRefresh_token());
        // The login type was set on the user just above, so the stored user already carries it.
        Utils.setUser(register);
        Utils.setLoginType(user.getLoginType());
        registerObj = register;
    }

    private void onLoginDone(Register register) {
        storeLogin(register);
        User user = register.getData().getUser();
        // Analytics is told before the listener; the listener gets the login type as its ordinal.
        analystic.logLoginEvent(user);
        callback.onLoginSuccess(register.getMessage(), user.getLoginType().ordinal(), user);
    }

    public void onUpgradeAccountToLogin(User user) {
        // Relies on registerObj stored by onLoginResult; swaps in the upgraded user and finishes
        // the login with it.
        registerObj.getData().setUser(user);
        onLoginDone(registerObj);
    }

    public void onFbLoginResult(Register register) {
        // Three paths: a failure shows a popup; with the login screen open the result goes back as
        // RESULT_LOGIN with the JSON in "data_user", so onActivityResult handles it; otherwise the
        // login finishes here.
        if (register.getCode() != RESTCode.SUCCESS) {
            showPopUp(true, register.getMessage());
        } else if (ESMainActivity.isOpenned()) {
            Intent data = new Intent();
            data.putExtra("data_user", new Gson().toJson(register));
            ESMainActivity.getInstance().setResult(RESULT_LOGIN, data);
            ESMainActivity.getInstance().finish();
        } else {
            onLoginResult(register);
        }
    }

    public void logout() {
        // Clears both tokens, the stored user and the Facebook and Google sessions before telling
        // the listener.
        Utils.setAccess_token(null);
        Utils.setRefresh_token(null);
        Utils.clearUserInfo();
        registerObj = null;
        NSFacebookLogin.getInstance().logoutFb();
        NSGoogleLogin.getInstance().logoutGoogle(context);
        callback.onLogout();
    }

    public void trackRegister(User user) {
        analystic.logRegisterEvent(user);
    }

    public void notifyUserInfoChange(User user) {
        callback.onUserInfoChange(user);
    }

    // ---------------------------------------------------------------- account screens

    public void setFloatingView(FloatingView floatingView) {
        this.floatingView = floatingView;
    }

    public void setEnableFloatingView(boolean enable) {
        // No-op until setFloatingView has given a view.
        if (floatingView != null) {
            floatingView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the in-game account screen for the signed-in user.
     */
    public void startInGameMain() {
        // Needs both an access token and the stored "user_info".
        if (Utils.getAccess_token() == null || SharePreferencesManager.getInstance().getValue("user_info") == null) {
            DebugLog.d("startInGameMain: nobody is signed in");
            return;
        }
        Intent intent = new Intent(context, ESMainActivity.class);
        intent.putExtra(ESMainActivity.ES_START_TYPE_KEY, ESMainActivity.ES_START_TYPE_INGAME_MAIN);
        // Started without a request code, so no result comes back to onActivityResult.
        context.startActivity(intent);
    }

    public void deleteAccount() {
        // The loading view is hidden on both the response and the error path.
        showLoading(true);
        RestAPI.getRestAPI().revokeAccess("Bearer " + Utils.getAccess_token())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    showLoading(false);
                    boolean deleted = response.getCode() == RESTCode.SUCCESS;
                    // The listener hears the outcome first; on success the SDK screen is closed
                    // and logout runs, which also calls the listener's onLogout.
                    callback.onDeleteAccountCallback(deleted);
                    if (!deleted) {
                        showPopUp(true, response.getMessage());
                        return;
                    }
                    if (ESMainActivity.isOpenned()) {
                        ESMainActivity.getInstance().finish();
                    }
                    logout();
                }, e -> {
                    showLoading(false);
                    callback.onDeleteAccountCallback(false);
                    showPopUp(true, e.getMessage());
                });
    }

    public void startActivityWeb(String url, String title) {
        context.startActivity(webIntent(url, title));
    }

    private Intent webIntent(String url, String title) {
        Intent intent = new Intent(context, ESWebActivity.class);
        intent.putExtra(ESWebActivity.URL, url);
        intent.putExtra(ESWebActivity.TITLE, title);
        return intent;
    }

    public void showWebSupportPage() {
        // Title comes from the app's string resources.
        startActivityWeb(SUPPORT_URL + Utils.getAccess_token(), context.getString(R.string.support));
    }

    public void showWebPrivacyPage() {
        startActivityWeb(PRIVACY_URL, context.getString(R.string.privacy));
    }

    // ---------------------------------------------------------------- purchases

    public void setProductItems(String[] inAppSKUS, String[] subsSKUS) {
        GoogleBilling.getInstance().setSkus(inAppSKUS, subsSKUS);
    }

    public void inAppBillingWithSkuType(String productId, String skuType, String serverId, String playerId, String extraData) {
        // The block check runs first; a blocked product shows a popup and reports failure without
        // opening Google billing.
        RestAPI.getRestAPI().checkBlockPayment(JSON, "Bearer " + Utils.getAccess_token(), sdkConfig.getClientId(), productId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (isBlocked(response)) {
                        showPopUp(true, response.getMessage());
                        callback.onGGBillingResult(false, productId, response.getMessage());
                        return;
                    }
                    GoogleBilling.getInstance().launchBillingFlowWithSkuType(productId, skuType, playerId, serverId, extraData,
                            new GoogleBilling.BillingListener() {
                                @Override
                                public void onSuccess(String skuId, String purchaseToken, String originalJson, String orderId, String signature) {
                                    // The purchase is cached before the server check, so
                                    // BillingReSendTask can send it again if that check does not
                                    // finish.
                                    PaymentWaitingCache cache = new PaymentWaitingCache(Utils.getAccess_token(), skuId, purchaseToken,
                                            originalJson, signature, serverId, orderId, playerId, extraData);
                                    BillingManager.addPaymentCache(cache);
                                    verifyPurchase(cache);
                                }

                                @Override
                                public void onFail(String msg) {
                                    callback.onGGBillingResult(false, productId, msg);
                                }
                            });
                }, e -> callback.onGGBillingResult(false, productId, e.getMessage()));
    }

    private static boolean isBlocked(BlockedPaymentResponse response) {
        // Missing data counts as not blocked.
        return response.getData() != null && response.getData().isBlocked();
    }

    /**
     * A purchase the server could not be reached for stays cached for BillingReSendTask.
     */
    private void verifyPurchase(PaymentWaitingCache cache) {
        RestAPI.getRestAPI().payItemIAP(JSON, "Bearer " + Utils.getAccess_token(), cache.getResponseData(), cache.getSignature(),
                        Locale.getDefault().getLanguage(), sdkConfig.getClientId(), cache.getServer_id(), cache.getPayer_id(),
                        cache.getExtraData())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // An expired token refreshes and retries with the same cache, which stays
                    // stored; if the refresh fails, nothing further happens here.
                    if (response.getCode() == RESTCode.INVALID_ACCESS_TOKEN) {
                        refreshToken(register -> verifyPurchase(cache));
                        return;
                    }
                    // Any other server answer, success or not, removes the cache; only an error in
                    // the call itself keeps it.
                    BillingManager.removePaymentCache(cache.getOrderId());
                    if (response.getCode() == RESTCode.SUCCESS) {
                        // Google purchases are logged with no price.
                        analystic.logPurchaseEvent(cache.getSku(), null);
                        callback.onGGBillingResult(true, cache.getSku(), cache.getOrderId());
                    } else {
                        callback.onGGBillingResult(false, cache.getSku(), response.getMessage());
                    }
                }, e -> callback.onGGBillingResult(false, cache.getSku(), e.getMessage()));
    }

    public void inAppBillingWeb(String productId, String serverId, String playerId, String extraData) {
        // Built once and used for both the block check and the purchase request.
        String authorization = "Bearer " + Utils.getAccess_token();
        // flatMap runs the purchase request only after the block check; throwing inside it reaches
        // the error handler, which shows the block message in a popup.
        RestAPI.getRestAPI().checkBlockPaymentWeb(JSON, authorization, sdkConfig.getClientId(), productId)
                .flatMap(blocked -> {
                    if (isBlocked(blocked)) {
                        throw new IllegalStateException(blocked.getMessage());
                    }
                    return RestAPI.getRestAPI().webPurchase(JSON, authorization, Locale.getDefault().getLanguage(), productId,
                            sdkConfig.getClientId(), serverId, playerId, extraData);
                })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // On success the returned URL opens in the web screen, with no title, for
                    // REQUEST_WEB_PURCHASE.
                    if (response.getCode() != RESTCode.SUCCESS) {
                        showPopUp(true, response.getMessage());
                        return;
                    }
                    ((Activity) context).startActivityForResult(webIntent(response.getData().getUrl(), null), REQUEST_WEB_PURCHASE);
                }, e -> showPopUp(true, e.getMessage()));
    }

    public void openGiftCodeForm(String playerId, String serverId) {
        RestAPI.getRestAPI().getGiftCodeData(JSON, "Bearer " + Utils.getAccess_token(), sdkConfig.getClientId(), playerId, serverId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getCode() != RESTCode.SUCCESS) {
                        showPopUp(true, response.getMessage());
                        return;
                    }
                    // Shows the returned page URL in a dialog on the SDK's activity.
                    DialogLoadWebView.showDialog(((Activity) context).getFragmentManager(), response.getData().getUrl(), 0);
                }, e -> showPopUp(true, e.getMessage()));
    }

    // ---------------------------------------------------------------- push and links

    /**
     * Stores the new push token where the trace login reads it, sends it to the server for the
     * signed-in user and tells the game.
     */
    public void notifyFireBaseTokenChange(String token) {
        // Stored even with nobody signed in; the server is told only when an access token exists,
        // and the listener always.
        Utils.setTokenFireBase(token);
        String accessToken = Utils.getAccess_token();
        if (accessToken != null) {
            RestAPI.getRestAPI().traceLogin(JSON, "Bearer " + accessToken, sdkConfig.getClientId(), token)
                    .subscribeOn(Schedulers.io())
                    .subscribe(data -> DebugLog.d("trace login " + data.getCode()), e -> DebugLog.e("trace login: " + e.getMessage()));
        }
        callback.onFireBaseTokenChange(token);
    }

    public void onNotifyChangePassword(Integer messageCode) {
        callback.onNotifyChangePassword(messageCode);
    }

    public void handleIntent(Intent intent) {
        if (context instanceof Activity) {
            // Looks up the dynamic link through the SDK's activity and only logs it.
            DynamicLinkHelper.getFirebaseDynamicLink((Activity) context, link -> DebugLog.d("dynamic link: " + link));
        }
    }

    // ---------------------------------------------------------------- dialogs

    /**
     * Dialogs show on the SDK screen while it is open, otherwise on the SDK's activity.
     */
    private Activity dialogHost() {
        // isOpenned decides, so dialogs follow the SDK screen while it exists.
        return ESMainActivity.isOpenned() ? ESMainActivity.getInstance() : (Activity) context;
    }

    public void showLoading(boolean show) {
        // The SDK screen has its own loading view; otherwise the shared dialog is shown or hidden
        // under the tag "PelsaBexLoading".
        if (ESMainActivity.isOpenned()) {
            ESMainActivity.getInstance().showLoading(show);
        } else if (show) {
            dialogLoading.showView(dialogHost().getFragmentManager(), "PelsaBexLoading");
        } else {
            dialogLoading.hideView(dialogHost().getFragmentManager());
        }
    }

    public void showPopUp(boolean isShow, String message) {
        // A plain message popup with no action.
        showPopUp(new MessagePopUp().setMessageAndAction(dialogHost(), message, null));
    }

    public void showPopUp(boolean isShow, int message) {
        // The resource id is resolved against the current dialog host.
        showPopUp(isShow, dialogHost().getString(message));
    }

    public void showPopUp(boolean isShow, String title, String message, String ok, View.OnClickListener okListener) {
        // A single-button popup.
        showPopUp(new MessagePopUp().setMessageAndAction(title, message, null, ok, okListener));
    }

    public void showPopUp(boolean isShow, String title, String message, String cancel, String ok, View.OnClickListener okListener) {
        // Adds a cancel button.
        showPopUp(new MessagePopUp().setMessageAndAction(title, message, cancel, ok, okListener).setShowCancel(true));
    }

    public void showPopUp(boolean isShow, String title, String message, String cancel, String ok, View.OnClickListener okListener,
                          DialogInterface.OnDismissListener dismissListener) {
        MessagePopUp popUp = new MessagePopUp().setMessageAndAction(title, message, cancel, ok, okListener).setShowCancel(true);
        // The dismiss listener is set before the popup is shown.
        popUp.setOnDismissListener(dismissListener);
        showPopUp(popUp);
    }

    private void showPopUp(MessagePopUp popUp) {
        // Each popup is shown with the tag "MessagePopUp" on the host picked by dialogHost.
        popUp.show(dialogHost().getFragmentManager(), "MessagePopUp");
    }
}
