/*
 * Wraps two Android setup steps: asking for the notification permission and fetching the Firebase
 * Cloud Messaging token. The permission helper reports only whether the permission is already
 * granted. When it launches the system request, it returns false without waiting for the user's
 * answer. The token helper works asynchronously. On success it stores the token in shared
 * preferences under "firebase_token", then passes it to the SDK instance if one exists.
 */
package vn.pelsabex.sdk.messaging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.SharePreferencesManager;

public class FirebaseMesagingHelper {
    /**
     * registerForActivityResult must be called before the activity reaches STARTED or it throws.
     * The result callback here returns the granted flag without passing it anywhere.
     */
    public static boolean askNotificationPermission(AppCompatActivity activity) {
        ActivityResultLauncher<String> requestPermissionLauncher =
            activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> isGranted.booleanValue());
        // Below API 33 (TIRAMISU) no request is made and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                return true;
            } else if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // When Android recommends showing a rationale, the method returns false without
                // asking.
                return false;
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // After a launch, the user's answer arrives later through the launcher, and this return
        // has already reported false.
        return false;
    }

    public static void getFirebaseMessagingToken() {
        Log.i("FirebaseInstallationID:", String.valueOf(FirebaseInstallations.getInstance().getId()));
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // On failure nothing is stored and the SDK is not notified.
                    if (!task.isSuccessful()) {
                        DebugLog.e("Fetching FCM registration token failed " + task.getException().getMessage());
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    // The token is saved before the SDK is notified, so it is persisted even when
                    // no SDK instance exists.
                    SharePreferencesManager.getInstance().setValue("firebase_token", token);
                    Log.i("Game FB token:", token);
                    PelsaBexSDK sdk = PelsaBexSDK.getInstance();
                    if (sdk != null) {
                        sdk.notifyFireBaseTokenChange(token);
                    }
                }
            });
    }
}
