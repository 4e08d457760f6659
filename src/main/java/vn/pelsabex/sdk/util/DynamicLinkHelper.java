/*
 * Reads a Firebase Dynamic Link from the activity's launch intent and hands it to a callback as a
 * string. The success and failure listeners both end in the one DynamicLinkCallback method. An
 * empty string means there was no pending data, no link, or the lookup failed. A non-empty string
 * is the deep link URI.
 */
package vn.pelsabex.sdk.util;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class DynamicLinkHelper {

    public interface DynamicLinkCallback{
        void onHandleDynamicLink(String link);
    }

    /**
     * Both listeners are bound to the activity, so Play services removes them when it stops. If
     * the lookup finishes after that, the callback never runs.
     */
    public static final void getFirebaseDynamicLink(Activity activity, DynamicLinkCallback callback){
        FirebaseDynamicLinks.getInstance()

                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        DebugLog.d("pendingDynamicLinkData "+pendingDynamicLinkData);
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null) {
                            callback.onHandleDynamicLink(deepLink.toString());
                        }else {
                            callback.onHandleDynamicLink("");
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        DebugLog.e("getFirebaseDynamicLink failed");
                        callback.onHandleDynamicLink("");
                    }
                });
    }
}
