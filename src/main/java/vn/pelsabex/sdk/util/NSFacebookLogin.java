/*
 * Holds one eagerly created Facebook login helper whose single CallbackManager links login
 * requests to their results. The host must forward onActivityResult here so the result reaches the
 * registered callback.
 */
package vn.pelsabex.sdk.util;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NSFacebookLogin {
    private static NSFacebookLogin nsFacebookLogin = new NSFacebookLogin();

    public static NSFacebookLogin getInstance(){
        return nsFacebookLogin;
    }

    private CallbackManager callbackManager;
    private NSFacebookLogin(){
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * Must be called before the login result arrives, since the shared manager only delivers
     * results to a callback already registered on it.
     */
    public void fbCallback(FacebookCallback<LoginResult> callback){
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    /**
     * Asks only for public_profile and passes no callback manager, unlike the fragment overload.
     */
    public void loginFb(Activity context) {
        LoginManager.getInstance().logInWithReadPermissions(context, Collections.singletonList("public_profile"));
    }

    public void loginFb(Fragment fragment) {
        // Logs out first so the request starts from a cleared session, then asks for
        // public_profile and email through the shared manager.
        logoutFb();
        List<String> permission = Arrays.asList("public_profile","email");
        LoginManager.getInstance().logInWithReadPermissions(fragment, callbackManager, permission);
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        callbackManager.onActivityResult(requestCode, responseCode, data);
    }

    public void logoutFb() {
        LoginManager.getInstance().logOut();
    }
}
