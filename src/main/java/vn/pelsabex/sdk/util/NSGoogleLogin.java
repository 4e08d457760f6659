package vn.pelsabex.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class NSGoogleLogin {
    private static NSGoogleLogin ggLogin;

    public static NSGoogleLogin getInstance() {
        return ggLogin;
    }

    public static NSGoogleLogin init(String client_id) {
        if (null == ggLogin) {
            ggLogin = new NSGoogleLogin(client_id);
        } else {
            ggLogin.setGGClientId(client_id);
        }
        return ggLogin;
    }

    private void setGGClientId(String client_id) {
        DebugLog.d("setGGClientId " + client_id);
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(client_id)
                .requestEmail()
                .build();
    }

    public static int RC_SIGN_IN = 765;
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInOptions gso;

    /**
     * Private Constructor
     */
    private NSGoogleLogin(String client_id){
        if(!TextUtils.isEmpty(client_id)) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(client_id)
                    .requestEmail()
                    .build();
        }
        ggLogin = this;
    }

    /**
     * Interface IGoogleLoginListener
     */
    public interface IGoogleLoginListener {

        void onGoogleSigned(GoogleSignInAccount signInAccount);
        void onSignGoogleError(String msg);
    }

    private IGoogleLoginListener iGoogleLoginListener;

    public void setGoogleLoginListener(IGoogleLoginListener iGoogleLoginListener) {
        this.iGoogleLoginListener = iGoogleLoginListener;
    }


    public void loginGG(Activity context) {
        // Build a GoogleSignInClient with the options specified by gso.
        this.mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        context.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void loginGG(Context context, Fragment fragment) {
        // Build a GoogleSignInClient with the options specified by gso.
        this.mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            if (null != iGoogleLoginListener){
                iGoogleLoginListener.onGoogleSigned(signInAccount);
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            if (null != iGoogleLoginListener) {
                iGoogleLoginListener.onSignGoogleError("signInResult:failed code=" + e.getStatusCode() + ", message:" + e.getMessage());
            }
            Log.w("NSGoogleLogin", "signInResult:failed code=" + e.getStatusCode() + ", message:" + e.getMessage());
        }
    }

    public void logoutGoogle(Context context) {
        // After a restart no login has built the client yet, while Google still keeps the account.
        if (null == mGoogleSignInClient) {
            mGoogleSignInClient = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN);
        }
        mGoogleSignInClient.signOut();
    }
}
