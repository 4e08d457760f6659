/*
 * Turns the current account into a normal login by collecting a username, email, password,
 * repeated password and email verification code, then sending them with the stored access token. A
 * boolean intent extra, upgradeToLogin, picks one of two modes. In the in-game mode, back returns
 * to the main fragment. In the login mode, back is hidden and ignored, and leaving hands a user to
 * onUpgradeAccountToLogin. Requesting a verification code is delegated to VerifyEmailButton once
 * the email passes local checks, and on success the returned user is stored as a Normal login
 * before the mode's exit path runs.
 */
package vn.pelsabex.sdk.login;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.customviews.VerifyEmailButton;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.KeyboardUtil;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;

public class UpgradeFragment extends BaseFragment {

    EditText edtUserName, edtEmail, edtPass, edtRePass, edtEmailVerify;
    /**
     * Reset at the start of onInitFragment, so a missing extra leaves the fragment in in-game
     * mode.
     */
    boolean upgradeToLogin = false;
    VerifyEmailButton verifyEmailButton;

    @Override
    protected int getViewResource() {
        return R.layout.upgrade_account_fragment;
    }

    @Override
    protected void onInitFragment(View view) {
        upgradeToLogin = false;
        // Any exception while reading the intent, such as a null activity, is caught and leaves
        // the flag false.
        try {
            upgradeToLogin = getActivity().getIntent().getBooleanExtra(ESMainActivity.ES_START_UPGRADE_PARAM_KEY, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        edtEmail = view.findViewById(R.id.email);
        edtUserName = view.findViewById(R.id.usrName);
        edtRePass = view.findViewById(R.id.rePwd);
        edtPass = view.findViewById(R.id.pwd);
        edtEmailVerify = view.findViewById(R.id.emailVerify);
        verifyEmailButton = view.findViewById(R.id.verify_email_button_panel);
        verifyEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = edtEmail.getText().toString().trim();
                DebugLog.d(email);
                // An empty email gets the same message as a malformed one, and the code request
                // with the "upgrade" purpose is sent only after both checks pass.
                if (email.isEmpty()) {
                    showLoading(false);
                    showPopUpMessage(true, getContext().getString(R.string.invalid_email));
                    return;
                }
                if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    showLoading(false);
                    showPopUpMessage(true, getContext().getString(R.string.invalid_email));
                    return;
                }
                verifyEmailButton.requestGetVerifyCode(email, "upgrade");
            }
        });


        view.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeAccount();
            }
        });
        View btnBack = view.findViewById(R.id.btnBack);
        if (btnBack != null) {
            // In login mode the back icon is hidden and the listener below ignores taps, so the
            // user can leave only through close or a successful upgrade.
            view.findViewById(R.id.backicon).setVisibility(upgradeToLogin ? View.GONE : View.VISIBLE);
        }
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!upgradeToLogin) onBtnBackPress();
            }
        });

        View btnClose = view.findViewById(R.id.btnClose);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both branches finish the activity. In login mode the user held in the SDK's
                    // register object is also passed on, so closing without upgrading still
                    // completes login with the existing account.
                    if (!upgradeToLogin) {
                        getActivity().finish();
                    } else {
                        getActivity().finish();
                        PelsaBexSDK.getInstance().onUpgradeAccountToLogin(PelsaBexSDK.getInstance().getRegisterObj().getData().getUser());
                    }
                }
            });
        }

        if (view.findViewById(R.id.support) != null) {
            view.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PelsaBexSDK.getInstance().startActivityWeb("https://help.gamesupport.example/?token=" + Utils.getAccess_token(), getString(R.string.support));
                }
            });
        }
        // The ID label is filled only when a stored user exists; with none, it keeps its layout
        // text.
        TextView uId = view.findViewById(R.id.uId);
        User userInfo = Utils.getUser();
        if (userInfo == null) return;
        uId.setText("ID: " + userInfo.getId());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));
    }


    /**
     * The host is cast to ESMainActivity, so in-game mode depends on this fragment being shown by
     * that activity.
     */
    private void onBtnBackPress() {
        ((ESMainActivity) getActivity()).switchFragment(ESMainActivity.ES_START_TYPE_INGAME_MAIN);
    }

    private void upgradeAccount() {
        String username = edtUserName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String pass = edtPass.getText().toString().trim();
        String rePass = edtRePass.getText().toString().trim();
        String emailVerify = edtEmailVerify.getText().toString().trim();

        // All five fields are required. Any empty one shows a single toast and stops before the
        // email format and password match checks.
        if (username.isEmpty() || email.isEmpty() || pass.isEmpty() || rePass.isEmpty() || emailVerify.isEmpty()) {
            showLoading(false);
            Toast.makeText(getContext(), getText(R.string.missing_info_toast), Toast.LENGTH_LONG).show();
            return;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            showLoading(false);
            Toast.makeText(getContext(), getText(R.string.invalid_email), Toast.LENGTH_LONG).show();
            return;
        }
        if (!pass.equals(rePass)) {
            showLoading(false);
            Toast.makeText(getContext(), R.string.error_pass_repass_not_match, Toast.LENGTH_LONG).show();
            return;
        }
        KeyboardUtil.hideKeyboardFrom(getContext(), getView());
        showLoading(true);
        // This uses the second REST client and sends the device's default language, not
        // PelsaBexSDK.lang. Arguments follow the order verification code, username, password,
        // repeat, email, language.
        RestAPI.getRestAPI2().setDeviceAcc("application/json", "Bearer " + Utils.getAccess_token(), emailVerify, username, pass, rePass, email, Locale.getDefault().getLanguage()).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.from(getActivity().getMainLooper())).subscribe(register -> {
            showLoading(false);

            if (register.getCode() == RESTCode.SUCCESS) {
                // The login type is set on the returned user before serialization, so the stored
                // "user_info" JSON already says Normal when other code reads it.
                register.getData().getUser().setLoginType(User.LoginType.Normal);
                SharePreferencesManager.getInstance().setValue("user_info", new Gson().toJson(register.getData().getUser()));
                Utils.setLoginType(User.LoginType.Normal);
                // In in-game mode the screen returns to the main fragment and the SDK is told the
                // user changed. Login mode finishes the activity and passes the new user to
                // onUpgradeAccountToLogin.
                if (!upgradeToLogin) {
                    onBtnBackPress();
                    PelsaBexSDK.getInstance().notifyUserInfoChange(register.getData().getUser());
                } else {
                    getActivity().finish();
                    PelsaBexSDK.getInstance().onUpgradeAccountToLogin(register.getData().getUser());
                }

                // The server message is shown on success too, after navigation has already been
                // triggered.
                showPopUpMessage(true, register.getMessage());
            } else {
                showPopUpMessage(true, register.getMessage());
            }
        }, e -> {
            // Network or parsing errors show the generic failure message and log the error, and no
            // stored user data is changed.
            showLoading(false);
            showPopUpMessage(true, getText(R.string.upgrade_account_fail).toString());
            Log.e("changeInfo err", "msg:" + e.getMessage());
            e.printStackTrace();
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
