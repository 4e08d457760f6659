/*
 * Username and password sign-in screen. The sign-in button reads both fields, and if either is
 * empty it shows a popup; otherwise it sends the credentials with the SDK client id and secret. On
 * a success code it stores the access token, reports the login through traceLogin, saves the user
 * as JSON under "user_info", returns the full response as "data_user" with RESULT_LOGIN to the
 * host activity, and finishes it. The sign-in subscription is held in request so that
 * onDestroyView can cancel it. The registration button swaps in RegistrationFragment.
 */
package vn.pelsabex.sdk.login;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Locale;

import retrofit2.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.KeyboardUtil;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;

public class LoginFragment extends BaseFragment {

    private EditText edtName;
    private EditText edtPass;
    /**
     * Holds only the sign-in subscription; the traceLogin subscription is not kept here, so
     * leaving the view does not cancel it.
     */
    private Subscription request;

    @Override
    protected int getViewResource() {
        return R.layout.fragment_sign_in;
    }

    /**
     * Attaches with the context that PelsaBexLocaleHelper builds for PelsaBexSDK.lang, so strings
     * resolved here follow that language.
     */
    @Override
    public void onAttach(Context context) { super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));}

    @Override
    protected void onInitFragment(View view) {
        edtName = view.findViewById(R.id.usrName);
        edtPass = view.findViewById(R.id.pwd);
        view.findViewById(R.id.btnSigin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sigin();
            }
        });
        view.findViewById(R.id.forgetPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        view.findViewById(R.id.btnRegistration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new RegistrationFragment(), false);
            }
        });
    }

    private void sigin() {

        // Both values are trimmed, so input made only of spaces counts as empty and gets the
        // missing-info popup.
        String name = edtName.getText().toString().trim();
        String pwd = edtPass.getText().toString().trim();
        if (name.isEmpty() || pwd.isEmpty()) {
            showLoading(false);
            showPopUpMessage(true, getText(R.string.missing_info_toast).toString());
        } else {
            // Focus is cleared and the keyboard hidden before the loading overlay shows, so the
            // request runs without the keyboard open.
            edtName.clearFocus();
            edtPass.clearFocus();
            KeyboardUtil.hideKeyboardFrom(getContext(), getView());
            showLoading(true);
            // The request runs on the io scheduler and results arrive on the main thread, which
            // the UI calls in both callbacks need. The language sent is the device locale, not
            // PelsaBexSDK.lang.
            request = RestAPI.getRestAPI().sigin(name, pwd,
                    Locale.getDefault().getLanguage(),
                    PelsaBexSDK.getInstance().getSdkConfig().getClientId(),
                    PelsaBexSDK.getInstance().getSdkConfig().getClientSecret()
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(register -> {
                //process result
                showLoading(false);
                // Every answer code shows its message both as a toast and as a popup. A
                // non-success code stops here with loading hidden and the screen kept open.
                Toast.makeText(getContext(), register.getMessage(), Toast.LENGTH_LONG).show();
                showPopUpMessage(true, register.getMessage());
                if (register.getCode() == RESTCode.SUCCESS) {
                    // The token must be stored before traceLogin runs, because traceLogin reads it
                    // back through Utils.getAccess_token for its Bearer header.
                    Utils.setAccess_token(register.getData().getAuth().getAccess_token());
                    traceLogin();
                    // The login type is set before either Gson call, so both "data_user" and
                    // "user_info" carry Normal.
                    register.getData().getUser().setLoginType(User.LoginType.Normal);
                    //callback for result
                    Intent intent = new Intent();
                    intent.putExtra("data_user", new Gson().toJson(register));

                    SharePreferencesManager.getInstance().setValue("user_info",new Gson().toJson(register.getData().getUser()));
                    // setResult comes before finish so that the caller receives RESULT_LOGIN with
                    // the intent.
                    getActivity().setResult(PelsaBexSDK.RESULT_LOGIN, intent);
                    getActivity().finish();

                }
            }, e -> {
                showLoading(false);
                // An HTTP error and a network error get the same generic login_error popup.
                showPopUpMessage(true, getText(R.string.login_error).toString());
                //check error --> notify
                if (e instanceof HttpException) {
                    ((HttpException) e).response();
                }
                e.printStackTrace();
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer after the screen is gone has nothing to show on and is dropped.
        if (request != null) request.unsubscribe();
    }

    /**
     * Reports a completed login to the server, using the stored access token as a Bearer header
     * along with the client id and the "firebase_token" preference. The answer is only logged and
     * never changes the screen, although a reply also hides the loading overlay.
     */
    private void traceLogin() {
        String firebaseToken = SharePreferencesManager.getInstance().getValue("firebase_token");
        RestAPI.getRestAPI().traceLogin("application/json",
                "Bearer "+Utils.getAccess_token(),
                PelsaBexSDK.getInstance().getSdkConfig().getClientId(),firebaseToken).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(data -> {
            //process result
            showLoading(false);
            if (data.getCode() == RESTCode.SUCCESS) {
                Log.i("Trace Login:","Success");
            }
        }, e -> {
            Log.i("Trace Login:","Failure");
        });
    }
}
