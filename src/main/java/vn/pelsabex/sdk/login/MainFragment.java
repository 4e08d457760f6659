/*
 * Entry screen of the login flow, offering main sign-in, registration, device login (play now),
 * Facebook and Google. onInitFragment shows or hides each button from ESConfig flags, then
 * initView wires the clicks and registers the Facebook and Google callbacks. The shared processing
 * flag blocks new logins while one is running, and each answer, cancel or error path clears it.
 * Several entries also refuse to start while the SDK holds a register object with data. Successful
 * device and Google logins store the token, tag the user with its login type, save it under
 * "user_info" and finish the activity with RESULT_LOGIN. Facebook results go to
 * PelsaBexSDK.onFbLoginResult instead.
 */
package vn.pelsabex.sdk.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;

import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.model.ESConfig;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.NSFacebookLogin;
import vn.pelsabex.sdk.util.NSGoogleLogin;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;

public class MainFragment extends BaseFragment {

    View btnRegistration;
    View btnClose;
    View btnPlayFree;
    View btnLoginGoogle;
    View btnLoginFacebook;
    View btnSigin;

    /**
     * Set by the Facebook and Google clicks, by onClickPlayFree and by sigin_device. Cleared by
     * their callbacks and by the popup's dismiss listener.
     */
    private boolean processing = false;

    @Override
    protected int getViewResource() {
        return R.layout.fragment_es_main;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));
    }

    @Override
    protected void onInitFragment(final View view) {
        // Reset on every view creation, so a flag left set under an earlier view cannot block the
        // new buttons.
        processing = false;

        view.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PelsaBexSDK.getInstance().showWebPrivacyPage();
            }
        });

        btnSigin = view.findViewById(R.id.btnSigin);
        btnRegistration = view.findViewById(R.id.btnRegistration);
        btnClose = view.findViewById(R.id.btnClose);
        btnPlayFree = view.findViewById(R.id.playNow);
        btnLoginGoogle = view.findViewById(R.id.btnLoginGoogle);
        btnLoginFacebook = view.findViewById(R.id.btnLoginFacebook);
        // Without an SDK instance or a config, every button keeps its layout visibility. Otherwise
        // a button is shown only when its flag equals ESConfig.TRUE, and any other value hides it
        // with GONE so it takes no space.
        if (PelsaBexSDK.getInstance() != null) {
            ESConfig config = PelsaBexSDK.getInstance().getConfig();
            if (config != null) {
                btnLoginFacebook.setVisibility(config.getDisplayFb() == ESConfig.TRUE ? View.VISIBLE : View.GONE);
                btnPlayFree.setVisibility(config.getDisplayPlayNow() == ESConfig.TRUE ? View.VISIBLE : View.GONE);
                btnLoginGoogle.setVisibility(config.getDisplayGg() == ESConfig.TRUE ? View.VISIBLE : View.GONE);
                btnPlayFree.setVisibility(config.getDisplayPlayNow() == ESConfig.TRUE ? View.VISIBLE : View.GONE);
                btnRegistration.setVisibility(config.getDisplayRegister() == ESConfig.TRUE ? View.VISIBLE : View.GONE);
                btnSigin.setVisibility(config.getDisplayMainLogin() == ESConfig.TRUE ? View.VISIBLE : View.GONE);

            }
        }
        initView();
    }

    private void initView() {
        PelsaBexSDK.getInstance().showLoading(false);
        initLoginGoogle();
        initLoginFacebook();
        btnSigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Main sign-in checks only processing, not the register object. The switch needs
                // an ESMainActivity host, so a detached fragment or any other activity ignores the
                // click.
                if (processing) return;
                FragmentActivity activity = getActivity();
                if (activity == null || !(activity instanceof ESMainActivity))
                    return;
                final LoginFragment fragment = new LoginFragment();
                ((ESMainActivity) activity).switchFragment(fragment, fragment.getTag(), true);
            }
        });
        btnRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing register object with data blocks registration. The check comes
                // before processing, so a blocked click changes no state.
                if (PelsaBexSDK.getInstance().getRegisterObj() != null && PelsaBexSDK.getInstance().getRegisterObj().getData() != null)
                    return;
                if (processing) return;
                switchFragment(new RegistrationFragment(), true);
            }
        });

        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PelsaBexSDK.getInstance().getRegisterObj() != null && PelsaBexSDK.getInstance().getRegisterObj().getData() != null)
                    return;
                if (processing) return;
                // The flag is set before handing this fragment to NSFacebookLogin. Only the
                // callback registered in initLoginFacebook clears it, through success, cancel or
                // error.
                processing = true;
                NSFacebookLogin.getInstance().loginFb(MainFragment.this);
            }
        });

        // These layout listeners only print the button size. Each removes itself after its first
        // layout pass, so none outlives its view.
        btnLoginFacebook.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                System.out.println("Login Facebook width: " + btnLoginFacebook.getWidth() + "   height: " + btnLoginFacebook.getHeight());
                btnLoginFacebook.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        btnLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PelsaBexSDK.getInstance().getRegisterObj() != null && PelsaBexSDK.getInstance().getRegisterObj().getData() != null)
                    return;
                if (processing) return;
                processing = true;
                // Google shows loading before the flow starts. onSignGoogleError and both request
                // callbacks hide it again.
                showLoading(true);
                NSGoogleLogin.getInstance().loginGG(getContext(), MainFragment.this);
            }
        });

        btnLoginGoogle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                System.out.println("Login Google width: " + btnLoginGoogle.getWidth() + "   height: " + btnLoginGoogle.getHeight());
                btnLoginGoogle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        btnPlayFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processing is checked here and again inside onClickPlayFree, which also checks
                // the register object.
                if (processing) return;
                onClickPlayFree();
            }
        });

    }


    /**
     * processing is set before the confirmation popup, and the popup's dismiss listener clears it,
     * so cancelling frees the buttons again. Continue starts the device login from that listener,
     * after the flag is cleared, so the login holds the flag until its answer.
     */
    private void onClickPlayFree() {
        DebugLog.d("onClickPlayFree " + processing);
        if (PelsaBexSDK.getInstance().getRegisterObj() != null && PelsaBexSDK.getInstance().getRegisterObj().getData() != null)
            return;
        if (processing) return;
        processing = true;
        // A one-element array lets the anonymous click listener record the choice for the dismiss
        // listener to read later.
        final boolean[] accepted = {false};

        PelsaBexSDK.getInstance().showPopUp(
                true, getString(R.string.warning),
                getString(R.string.fast_login_warning),
                getString(R.string.cancel), getString(R.string.continue_btn),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the Continue button sets this. Cancel leaves it false, so
                        // dismissing only unlocks the buttons.
                        accepted[0] = true;
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DebugLog.d("onDismiss");
                        processing = false;
                        if (accepted[0]) sigin_device();
                    }
                });
    }


    private void sigin_device() {
        // Checked again because this runs later, from the dismiss listener, and the register
        // object may have changed since the click.
        if (PelsaBexSDK.getInstance().getRegisterObj() != null && PelsaBexSDK.getInstance().getRegisterObj().getData() != null)
            return;
        showLoading(true);
        // Set again because the dismiss listener cleared it just before calling here.
        processing = true;
        DebugLog.d("set trues");
        String device = PelsaBexSDK.getInstance().getDevice_id();
        // Sends the SDK device id instead of credentials. Unlike the other logins, a success here
        // also stores the refresh token and does not call traceLogin.
        RestAPI.getRestAPI().sigin_device(device,
                Locale.getDefault().getLanguage(),
                PelsaBexSDK.getInstance().getSdkConfig().getClientId(),
                PelsaBexSDK.getInstance().getSdkConfig().getClientSecret()
        ).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(register -> {
            //process result
            processing = false;
            // The success branch tags the user as Fast, saves it and finishes the activity. Any
            // other code shows the server message and keeps the screen. Loading is hidden after
            // either branch.
            if (register.getCode() == RESTCode.SUCCESS) {
                Utils.setAccess_token(register.getData().getAuth().getAccess_token());
                Utils.setRefresh_token(register.getData().getAuth().getRefresh_token());
                register.getData().getUser().setLoginType(User.LoginType.Fast);

                SharePreferencesManager.getInstance().setValue("user_info", new Gson().toJson(register.getData().getUser()));
                //callback for result
                Intent intent = new Intent();
                intent.putExtra("data_user", new Gson().toJson(register));
                getActivity().setResult(PelsaBexSDK.RESULT_LOGIN, intent);
                getActivity().finish();
            } else {
                showPopUpMessage(true, register.getMessage());
            }
            showLoading(false);
        }, e -> {
            // Errors clear the flag and hide loading before the popup, so the buttons work again
            // after a failed attempt.
            processing = false;
            showLoading(false);
            showPopUpMessage(true, R.string.login_error);
            Log.e("Register Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        });
    }

    /**
     * ====================================
     * Login Social Facebook + Google
     * --->
     * FacebookCallback
     * GoogleLoginListener
     */

    private void initLoginFacebook() {
        DebugLog.d("set truef");
        // Facebook's access token is exchanged at the server with provider "facebook". Only a
        // success code stores the new token; the result goes to PelsaBexSDK.onFbLoginResult
        // instead of finishing the activity.
        NSFacebookLogin.getInstance().fbCallback(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult result) {
                // Loading starts here, after the provider step, because the Facebook click did not
                // show it.
                showLoading(true);
                Log.e("Login Info", String.valueOf(result));
                RestAPI.getRestAPI().siginSocialite(
                        result.getAccessToken().getToken(),
                        "facebook",
                        Locale.getDefault().getLanguage(),
                        PelsaBexSDK.getInstance().getSdkConfig().getClientId(),
                        PelsaBexSDK.getInstance().getSdkConfig().getClientSecret()
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(register -> {
                    showLoading(false);
                    processing = false;

                    if (register.getCode() == RESTCode.SUCCESS) {
                        Utils.setAccess_token(register.getData().getAuth().getAccess_token());
                        // The token is stored before traceLogin, which reads it for its Bearer
                        // header.
                        traceLogin();
                        register.getData().getUser().setLoginType(User.LoginType.Facebook);
                    }
                    // Called for every answer code. Only a success also stores the token and tags
                    // the user as Facebook.
                    PelsaBexSDK.getInstance().onFbLoginResult(register);

                }, e -> {
                    processing = false;
                    showLoading(false);
                    //check error --> notify
                    try {
                        // getString throws if the fragment is no longer attached. The try keeps
                        // that from escaping the error callback.
                        Toast.makeText(PelsaBexSDK.getInstance().getContext(), getString(R.string.login_error), Toast.LENGTH_LONG).show();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                    }
                    Log.e("Register Error", String.valueOf(e.getMessage()));
                    e.printStackTrace();
                });

            }

            @Override
            public void onCancel() {
                Log.e("checkLoginFb", "cancel:");
                processing = false;
            }

            @Override
            public void onError(FacebookException error) {
                processing = false;
                Log.e("checkLoginFb", "error:" + error.getMessage());

                // Only an authorization error while a current access token exists leads to logout
                // and re-registration. Other errors just clear the flag.
                if (error instanceof FacebookAuthorizationException) {
                    // stale session: log out and register the callback again
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        initLoginFacebook();
                    }
                }
            }

        });
    }

    /**
     * Exchanges the Google id token at the server with provider "google". A success finishes the
     * activity as the device login does, and a failure code shows the server message in a toast.
     */
    private void initLoginGoogle() {
         DebugLog.d("set trueg");
        NSGoogleLogin.getInstance().setGoogleLoginListener(new NSGoogleLogin.IGoogleLoginListener() {
            @Override
            public void onGoogleSigned(GoogleSignInAccount account) {

                showLoading(true);
                Log.i("Info:", account.toString());
                RestAPI.getRestAPI().siginSocialite(
                        account.getIdToken(),
                        "google",
                        Locale.getDefault().getLanguage(),
                        PelsaBexSDK.getInstance().getSdkConfig().getClientId(),
                        PelsaBexSDK.getInstance().getSdkConfig().getClientSecret()
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(register -> {
                    processing = false;
                    showLoading(false);

                    if (register.getCode() == RESTCode.SUCCESS) {
                        Log.i("SUCCESS", account.toString());
                        Utils.setAccess_token(register.getData().getAuth().getAccess_token());
                        traceLogin();
                        register.getData().getUser().setLoginType(User.LoginType.Google);

                        Intent intent = new Intent();
                        intent.putExtra("data_user", new Gson().toJson(register));
                        SharePreferencesManager.getInstance().setValue("user_info", new Gson().toJson(register.getData().getUser()));
                        getActivity().setResult(PelsaBexSDK.RESULT_LOGIN, intent);
                        getActivity().finish();
                    } else {
                        Log.i("FALSE", account.toString());
                        Toast.makeText(getContext(), register.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }, e -> {
                    processing = false;
                    showLoading(false);
                    try {
                        // The try covers getString, which throws when the fragment is detached, so
                        // the error path still ends cleanly.
                        Toast.makeText(getContext(), getString(R.string.login_error), Toast.LENGTH_LONG).show();
                        Log.e("Google Login Error", e.getMessage());
                    } catch (Exception ex) {
                    }
                    e.printStackTrace();
                });
            }

            @Override
            public void onSignGoogleError(String info) {
                Log.e("checkLoginGg", "onFail:" + info);
                processing = false;
                showLoading(false);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both helpers regardless of request code; any filtering happens
        // inside them.
        NSFacebookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        NSGoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    /**
     * END Login Social Facebook + Google
     */

    private void traceLogin() {

        // Same report as in the main sign-in screen. A reply only hides loading, and errors are
        // ignored.
        String firebaseToken = SharePreferencesManager.getInstance().getValue("firebase_token");
        Log.i("Device Id", String.valueOf(firebaseToken));
        RestAPI.getRestAPI().traceLogin("application/json",
                "Bearer " + Utils.getAccess_token(),
                PelsaBexSDK.getInstance().getSdkConfig().getClientId(), firebaseToken
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                data -> {
                    showLoading(false);
                    if (data.getCode() == RESTCode.SUCCESS) {
                      //nothing to do
                    }
                }, e -> {
                }
        );
    }

}
