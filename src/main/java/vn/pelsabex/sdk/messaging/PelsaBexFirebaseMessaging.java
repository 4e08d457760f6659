/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are forwarded to the SDK. Data payloads
 * are turned into JSON, and when their "uid" matches the logged-in user's id, the SDK is told that
 * the password changed. Notification payloads are only logged.
 */
package vn.pelsabex.sdk.messaging;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.util.Utils;

public class PelsaBexFirebaseMessaging extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The service can run before the SDK is set up, so a null instance just skips forwarding.
        PelsaBexSDK sdk = PelsaBexSDK.getInstance();
        if (sdk != null) {
            sdk.notifyFireBaseTokenChange(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are inspected. A payload without a "uid" key is not a password change.
        if (remoteMessage.getData().size() > 0) {
            Log.i("", "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            // Each data entry becomes a string field of the JSON object.
            JSONObject jsonObject = new JSONObject(data);
            Log.e("JSON OBJECT", jsonObject.toString());
            try {
                // getString throws JSONException when "uid" is absent, and the catch below logs
                // it.
                String uid = jsonObject.getString("uid");
                Log.i("Remote UserID___:", uid);
                Log.i("Local UserID___:", String.valueOf(Utils.getUser().getId()));
                // Example: a payload uid of "42" and a local user id of 42 match, so
                // onNotifyChangePassword(42) is called.
                if (Integer.parseInt(uid) == Utils.getUser().getId()) {
                    Log.i("UserID compare:", "");
                    if (PelsaBexSDK.getInstance() != null) {
                        PelsaBexSDK.getInstance().onNotifyChangePassword(Integer.parseInt(uid));
                    }
                }
            } catch (JSONException e) {
                Log.i("PelsaBexFirebaseMessaging", "no uid: " + e.getMessage());
            }

        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification body is logged only and triggers no SDK action.
            Log.d("TAG", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
