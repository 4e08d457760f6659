/*
 * Forwards the SDK's analytics calls to three trackers: Firebase Analytics, AppsFlyer and Facebook
 * App Events. init registers AppsFlyer with the configured dev key, starts it, and asks Facebook
 * for deferred app-link data. The log methods then turn each call into a Bundle for Firebase and
 * Facebook and a map for AppsFlyer. init passes the context that PelsaBexSDK holds at that moment
 * to AppsFlyer and Facebook.
 */
package vn.pelsabex.sdk.sdkanalystic;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.SDKConfig;
import vn.pelsabex.sdk.analystic.Analystic;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.util.DebugLog;

/**
 * Sends each SDK analytics call to Firebase, AppsFlyer and Facebook. Every log method reads the
 * context from PelsaBexSDK and does nothing when it is null.
 */
public class ESGAnalystic implements Analystic {

    /**
     * AppsFlyer is initialised before start, with debug logging turned off in between. The
     * listener only writes conversion and attribution results to the Android log and does not pass
     * them back to the SDK.
     */
    @Override
    public void init(SDKConfig sdkConfig) {
        // AppsFlyer
        AppsFlyerLib.getInstance().init(sdkConfig.getAppsflyerDevKey(), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Writes one log line for each conversion attribute, with its key and value.
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        }, getContext());
        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().start(this.getContext());

        // AppLinks
        AppLinkData.fetchDeferredAppLinkData(getContext(),
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        Log.d("PelsaBexSDK", "onDeferredAppLinkDataFetched ");
                    }
                }
        );
    }

    /**
     * Sends one named event with string params to all three trackers, and sends nothing when the
     * name is empty or params is null. Firebase and Facebook get the same Bundle, with every value
     * written as a string, while AppsFlyer gets the values as given. Facebook counts the event
     * with a value of 1.
     */
    @Override
    public void logEvent(String eventName, Map<String, String> params) {
        DebugLog.d("app event " + eventName + " prs " + params);
        if (this.getContext() == null) {
            return;
        }
        DebugLog.d("app event " + eventName + " prs " + params);
        if (TextUtils.isEmpty(eventName) || params == null) {
            return;
        }

        Set<String> keys = params.keySet();

        // Firebase
        Bundle bundle = new Bundle();
        for (String key : keys) {
            // String.valueOf turns a null value into the text "null" instead of failing.
            bundle.putString(key, String.valueOf(params.get(key)));
        }
        FirebaseAnalytics.getInstance(this.getContext()).logEvent(eventName, bundle);

        // AppsFlyer
        Map<String, Object> afProperties = new HashMap<>();
        for (String key : keys) {
            afProperties.put(key, params.get(key));
        }
        AppsFlyerLib.getInstance().logEvent(this.getContext(), eventName, afProperties);


        // Facebook
        AppEventsLogger facebook = AppEventsLogger.newLogger(this.getContext());
        // Reuses the Firebase bundle, so Facebook receives the same keys and values.
        facebook.logEvent(eventName, 1, bundle);
    }

    /**
     * Records a purchase in all three trackers. When a price is present it is parsed as a number
     * and reported with currency "VND": a price of "20000" gives 20000.0 as the Firebase value,
     * the AppsFlyer revenue and Facebook's valueToSum. Without a price, Firebase and AppsFlyer get
     * no value or currency, and Facebook gets 0.
     */
    @Override
    public void logPurchaseEvent(String productId, String price) {
        if (this.getContext() == null) {
            return;
        }
        // Firebase
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId);

        // AppsFlyer
        Map<String, Object> afProperties = new HashMap<>();
        afProperties.put(AFInAppEventParameterName.CONTENT_ID, productId);

        // Facebook
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
        // Facebook's currency is set even when no price arrives, unlike the Firebase and AppsFlyer
        // entries.
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "VND");

        // A Google Play purchase comes with no price.
        double value = 0;
        if (price != null) {
            // A price that is not a number makes parseDouble throw NumberFormatException, which
            // leaves the method before any tracker is called.
            value = Double.parseDouble(price);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, "VND");
            afProperties.put(AFInAppEventParameterName.REVENUE, value);
            afProperties.put(AFInAppEventParameterName.CURRENCY, "VND");
        }
        FirebaseAnalytics.getInstance(this.getContext()).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
        AppsFlyerLib.getInstance().logEvent(this.getContext(), AFInAppEventType.PURCHASE, afProperties);
        AppEventsLogger.newLogger(this.getContext()).logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, value, params);
    }

    /**
     * Logs a login with the user's id and provider to each tracker, and sends nothing for a null
     * user. The id goes to Firebase and Facebook as text but to AppsFlyer as the raw value under
     * "af_content".
     */
    @Override
    public void logLoginEvent(User user) {
        if (this.getContext() == null) {
            return;
        }
        if (user != null) {
            // Firebase
            Bundle bundle = new Bundle();
            bundle.putString("userId", user.getId() + "");
            bundle.putString("provider", user.getProvider());
            FirebaseAnalytics.getInstance(this.getContext()).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            Log.d("test ", "bundle " + bundle.toString());

            // AppsFlyer
            Map<String, Object> afProperties = new HashMap<>();
            afProperties.put("af_content", user.getId());
            afProperties.put("provider", user.getProvider());
            AppsFlyerLib.getInstance().logEvent(this.getContext(), AFInAppEventType.LOGIN, afProperties);

            // Facebook
            AppEventsLogger facebook = AppEventsLogger.newLogger(this.getContext());
            Bundle params = new Bundle();
            params.putString("login", user.getId() + "");
            params.putString("provider", user.getProvider());
            facebook.logEvent("Login", 1, params);
        }
    }

    /**
     * Has the same shape as logLoginEvent but uses the sign-up event names. The Facebook event
     * also carries currency "VND" and uses the id as the content id.
     */
    @Override
    public void logRegisterEvent(User user) {
        if (this.getContext() == null) {
            return;
        }
        if (user == null) {
            return;
        }

        // Firebase
        Bundle bundle = new Bundle();
        bundle.putString("content", user.getId() + "");
        bundle.putString("provider", user.getProvider());
        FirebaseAnalytics.getInstance(this.getContext()).logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);

        // AppsFlyer
        Map<String, Object> afProperties = new HashMap<>();
        afProperties.put("af_content", user.getId());
        afProperties.put("provider", user.getProvider());
        AppsFlyerLib.getInstance().logEvent(this.getContext(), AFInAppEventType.COMPLETE_REGISTRATION, afProperties);

        // Facebook
        AppEventsLogger facebook = AppEventsLogger.newLogger(this.getContext());
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, user.getId() + "");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "VND");
        params.putString("provider", user.getProvider());
        facebook.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, 1, params);
    }

    /**
     * Reads the context again on every call, so the log methods use whatever PelsaBexSDK holds at
     * that time.
     */
    private Context getContext() {
        return PelsaBexSDK.getInstance().getContext();
    }
}
