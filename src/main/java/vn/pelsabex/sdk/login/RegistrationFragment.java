/*
 * Runs the sign-up screen: it builds the form, checks the input and posts a registration request.
 * The SDK config decides between the short form and the full form with personal details, and that
 * same check picks the endpoint in register(). The email button first asks for a verification
 * code, which the user must type into the verify field before register() will send anything. On a
 * successful response the user is saved under "user_info", returned to the hosting activity as
 * RESULT_LOGIN and tracked. The pending request is held in request so it can be dropped when the
 * view is destroyed.
 */
package vn.pelsabex.sdk.login;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.customviews.VerifyEmailButton;
import vn.pelsabex.sdk.model.ESConfig;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.KeyboardUtil;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.TimeUtil;

public class RegistrationFragment extends BaseFragment {

    VerifyEmailButton verifyEmailButton;
    EditText edtEmail, edtUserName, edtPass, edtRePass, edtFullName, edtEmailVerify;
    private EditText edtAddress, edtBirthday, edtPhone;
    private RadioButton rbMale, rbFemale;
    /**
     * Sent as the gender value on full registration; starts at 0 and only changes once the radio
     * group reports a check (rbMale gives 1, any other id gives 0).
     */
    private int gender;
    private RadioGroup radioGroup;
    private EditText cmt;
    /**
     * Seeds the birthday picker and is moved to each picked date, so reopening the picker starts
     * at the last choice instead of today.
     */
    private Calendar currentDate;
    private Subscription request;

    @Override
    protected int getViewResource() {
        return R.layout.fragment_register;
    }

    @Override
    public void onAttach(Context context) {
        // Wraps the context in the SDK language so resources resolve in PelsaBexSDK.lang.
        super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));
    }

    @Override
    protected void onInitFragment(View v) {

        // The extra-details panel (fullPn) is shown only when an SDK instance exists and its
        // config reports full registration; in every other case it is hidden, which matches the
        // short field set that register() then requires.
        if (PelsaBexSDK.getInstance() != null) {
            if (PelsaBexSDK.getInstance().getConfig().getFullRegister() == ESConfig.TRUE) {
                v.findViewById(R.id.fullPn).setVisibility(View.VISIBLE);

            } else
                v.findViewById(R.id.fullPn).setVisibility(View.GONE);
        } else
            v.findViewById(R.id.fullPn).setVisibility(View.GONE);


        edtEmail = v.findViewById(R.id.email);
        edtUserName = v.findViewById(R.id.usrName);
        edtRePass = v.findViewById(R.id.rePwd);
        edtPass = v.findViewById(R.id.pwd);
        edtFullName = v.findViewById(R.id.fullName);
        edtBirthday = v.findViewById(R.id.birthday);
        edtPhone = v.findViewById(R.id.phone);
        cmt = v.findViewById(R.id.cmt);
        radioGroup = v.findViewById(R.id.rgGender);
        rbMale = v.findViewById(R.id.rbMale);
        rbFemale = v.findViewById(R.id.rbFemale);
        edtAddress = v.findViewById(R.id.address);
        edtEmailVerify = v.findViewById(R.id.emailVerify);
        verifyEmailButton = v.findViewById(R.id.verify_email_button_panel);
        verifyEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The email is validated here before any code request; both the empty check and
                // the pattern check hide the loader and show the same invalid-email popup.
                String inputEmail = edtEmail.getText().toString().trim();
                DebugLog.d(inputEmail);
                if (inputEmail.isEmpty()) {
                    showLoading(false);
                    showPopUpMessage(true, getContext().getString(R.string.invalid_email));
                    return;
                }
                if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()) {
                    showLoading(false);
                    showPopUpMessage(true, getContext().getString(R.string.invalid_email));
                    return;
                }

                // The "register" argument is passed on to the code request; the code the user
                // receives is what register() later reads from edtEmailVerify.
                verifyEmailButton.requestGetVerifyCode(inputEmail, "register");

            }
        });

        currentDate = Calendar.getInstance();
        v.findViewById(R.id.birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The field text is built by TimeUtil, while register() only accepts a
                        // birthday shaped like two digits, dash, two digits, dash, four digits.
                        edtBirthday.setText(TimeUtil.getStringFormat(year, monthOfYear, dayOfMonth));
                        currentDate.set(year, monthOfYear, dayOfMonth);
                    }
                }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE)).show();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbMale) {
                    gender = 1;
                } else {
                    gender = 0;
                }
            }
        });
        if (gender == 1) {
            if (rbMale.isChecked()) {

            }
        } else {
            if (rbFemale.isChecked()) {

            }
        }


        v.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

    }

    /**
     * Validates in a fixed order (required fields, email pattern, matching passwords, birthday
     * shape) and returns at the first failure with a toast, so at most one error is shown per tap.
     * Only after every check passes does it hide the keyboard, show the loader and send either
     * registerFull or register.
     */
    private void register() {
        String username = edtUserName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String password = edtPass.getText().toString().trim();
        String rePassword = edtRePass.getText().toString().trim();

        String fullname = edtFullName.getText().toString().trim();
        String birthday = edtBirthday.getText().toString().trim();
        String birthdayShow = edtBirthday.getText().toString().trim();
        String phone = edtPhone.getText().toString().trim();
        String cmtInput = cmt.getText().toString().trim();
        String inputEmailVerify = edtEmailVerify.getText().toString().trim();

        // Full registration also requires full name, birthday, phone and the cmt field; address is
        // sent but never required. The short form needs only username, email, both passwords and
        // the verification code.
        if (PelsaBexSDK.getInstance().getConfig().getFullRegister() == ESConfig.TRUE) {
            if (username.isEmpty() || email.isEmpty() || password.isEmpty() || rePassword.isEmpty() || fullname.isEmpty()
                    || birthday.isEmpty() || birthdayShow.isEmpty() || phone.isEmpty()
                    || cmtInput.isEmpty() || inputEmailVerify.isEmpty()) {
                showLoading(false);
                Toast.makeText(getContext(), getText(R.string.missing_info_toast), Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (username.isEmpty() || email.isEmpty() || password.isEmpty() || rePassword.isEmpty()
                    || inputEmailVerify.isEmpty()) {
                showLoading(false);
                Toast.makeText(getContext(), getText(R.string.missing_info_toast), Toast.LENGTH_LONG).show();
                return;
            }
        }


        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showLoading(false);
            Toast.makeText(getContext(), getText(R.string.invalid_email), Toast.LENGTH_LONG).show();
            return;
        }

        // Passwords are compared after trimming, so "abc " and "abc" count as a match.
        if (!password.equals(rePassword)) {
            showLoading(false);
            Toast.makeText(getContext(), R.string.error_pass_repass_not_match, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the shape is checked: "05-11-1990" passes, while "5-11-1990" or "05/11/1990" are
        // rejected. In the short flow the birthday is usually empty and skips this check.
        if (!birthday.isEmpty()) {
            if (!birthday.matches("\\d{2}-\\d{2}-\\d{4}")) {
                Toast.makeText(getContext(), R.string.error_birthday, Toast.LENGTH_LONG).show();
                return;
            }
        }

        KeyboardUtil.hideKeyboardFrom(getContext(), getView());
        showLoading(true);

        if (PelsaBexSDK.getInstance().getConfig().getFullRegister() == ESConfig.TRUE) {
            // The request runs on the io scheduler and its result is held for one second before
            // being delivered on the main thread.
            request = RestAPI.getRestAPI2().registerFull(inputEmailVerify, username, email, password, rePassword, fullname,
                    birthday, gender, edtAddress.getText().toString().trim(), phone, cmtInput, Locale.getDefault().getLanguage(),
                    PelsaBexSDK.getInstance().getSdkConfig().getClientId(),
                    PelsaBexSDK.getInstance().getSdkConfig().getClientSecret()).subscribeOn(Schedulers.io()).delay(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(re -> {
                        showLoading(false);
                        // In the full flow the server message is toasted for every response,
                        // whatever the code.
                        Toast.makeText(this.getContext(), re.getMessage(), Toast.LENGTH_LONG).show();
                        if (re.getCode() == RESTCode.SUCCESS) {
                            re.getData().getUser().setLoginType(User.LoginType.Normal);
                            Intent intent = new Intent();
                            // The caller receives the whole response as JSON under "data_user",
                            // while only the user object is persisted under "user_info".
                            intent.putExtra("data_user", new Gson().toJson(re));
                            SharePreferencesManager.getInstance().setValue("user_info", new Gson().toJson(re.getData().getUser()));
                            this.getActivity().setResult(PelsaBexSDK.RESULT_LOGIN, intent);
                            this.getActivity().finish();
                            PelsaBexSDK.getInstance().trackRegister(re.getData().getUser());
                        } else if (re.getCode() == 201) {
                            PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.notify_title), re.getMessage(), getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ESMainActivity) getActivity()).switchFragment(ESMainActivity.ES_START_TYPE_ES_LOGIN);
                                }
                            });
                        }
                    }, e -> {
                        showLoading(false);
                        Toast.makeText(this.getContext(), "Đăng ký thất bại. Vui lòng thử lại.", Toast.LENGTH_LONG).show();
                        Log.e("Register Error", String.valueOf(e.getMessage()));
                        e.printStackTrace();
                    });
        } else {
            request = RestAPI.getRestAPI2().register(inputEmailVerify, username, email, password, rePassword,
                    Locale.getDefault().getLanguage(), PelsaBexSDK.getInstance().getSdkConfig().getClientId(),
                    PelsaBexSDK.getInstance().getSdkConfig().getClientSecret())
                    .subscribeOn(Schedulers.io()).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(re -> {
                        showLoading(false);
                        // A null response only hides the loader and does nothing else.
                        if (re == null)
                            return;
                        if (re.getCode() == RESTCode.SUCCESS) {
                            re.getData().getUser().setLoginType(User.LoginType.Normal);
                            Intent intent = new Intent();
                            intent.putExtra("data_user", new Gson().toJson(re));
                            SharePreferencesManager.getInstance().setValue("user_info", new Gson().toJson(re.getData().getUser()));
                            this.getActivity().setResult(PelsaBexSDK.RESULT_LOGIN, intent);
                            this.getActivity().finish();
                            PelsaBexSDK.getInstance().trackRegister(re.getData().getUser());
                        } else {//show popup Notify
                            PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.notify_title), re.getMessage(), getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            });
                        }
                    }, e -> {
                        showLoading(false);
                        Toast.makeText(this.getContext(), "Đăng ký thất bại. Vui lòng thử lại.", Toast.LENGTH_LONG).show();
                        Log.e("Register Error", String.valueOf(e.getMessage()));
                        e.printStackTrace();
                    });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer after the screen is gone, or during the one-second hold, has nothing to show on.
        if (request != null) request.unsubscribe();
    }

}
