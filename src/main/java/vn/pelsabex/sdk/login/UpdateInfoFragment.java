/*
 * Shows the signed-in user's profile, lets the user edit it and posts the changes as a multipart
 * form. onInitFragment wires the widgets and then fills them through updateDataFromUser from the
 * stored user. updateInfo sends the edited values, and on success it persists the returned user,
 * refills the form through updateDataFromUser and notifies the SDK. The gender and currentDate
 * fields are shared between the form filling, the radio and picker listeners and the request body.
 */
package vn.pelsabex.sdk.login;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.MultipartBody;

import retrofit2.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.KeyboardUtil;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.TimeUtil;
import vn.pelsabex.sdk.util.Utils;

public class UpdateInfoFragment extends BaseFragment {

    private TextView tvUserName;
    private TextView uId;
    private EditText edtFullName;
    private RadioGroup radioGroup;
    private RadioButton rbMale, rbFemale;
    private int gender;
    private EditText birthday, address, cmt, phone;
    private View updatePassword;
    private Calendar currentDate;

    @Override
    public void onAttach(Context context) {
        super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));
    }

    @Override
    protected int getViewResource() {
        return R.layout.update_info_fragment;
    }

    @Override
    protected void onInitFragment(View v) {
        tvUserName = v.findViewById(R.id.usrName);
        uId = v.findViewById(R.id.uId);
        edtFullName = v.findViewById(R.id.fullName);
        radioGroup = v.findViewById(R.id.rgGender);
        phone = v.findViewById(R.id.phone);
        rbMale = v.findViewById(R.id.rbMale);
        rbFemale = v.findViewById(R.id.rbFemale);
        birthday = v.findViewById(R.id.birthday);
        address = v.findViewById(R.id.address);
        cmt = v.findViewById(R.id.cmt);
        updatePassword = v.findViewById(R.id.updatePassword);
        /**DatePickerDialog**/
        currentDate = Calendar.getInstance();
        // The picker opens at currentDate, which updateDataFromUser sets from the stored birthday,
        // and each pick moves currentDate to the chosen date.
        v.findViewById(R.id.inputBỉthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        birthday.setText(TimeUtil.getStringFormat(year,monthOfYear,dayOfMonth));
                        currentDate.set(year,monthOfYear,dayOfMonth);
                    }
                }, currentDate.get(Calendar.YEAR),currentDate.get(Calendar.MONTH),currentDate.get(Calendar.DATE)).show();
            }
        });

        // These two values are written again by updateDataFromUser at the end of this method,
        // which also blanks any "N/A".
        birthday.setText(Utils.getUser().getBirthday());
        edtFullName.setText(Utils.getUser().getFull_name());

        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateInfo();
            }
        });

        v.findViewById(R.id.updatePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(new UpdatePasswordFragment(), true);
            }
        });

        // The support view is optional in the layout, so a click listener is attached only when
        // the view exists.
        if(v.findViewById(R.id.support) != null) {
            v.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PelsaBexSDK.getInstance().startActivityWeb("https://help.gamevendor.example/?token=" + Utils.getAccess_token(), getString(R.string.support));
                }
            });
        }
        updateDataFromUser(Utils.getUser());

    }

    /**
     * Refreshes every field from user and is used both at start-up and after a successful update.
     * A null user leaves the form untouched. The server placeholder "N/A" and null both become
     * empty text.
     */
    private void updateDataFromUser(User user) {
        if (user == null)
            return;

        // Password change is hidden for social-login accounts and shown otherwise.
        if (user.isSocialLoginType()) {
            updatePassword.setVisibility(View.GONE);
        } else {
            updatePassword.setVisibility(View.VISIBLE);
        }
        uId.setText("ID: " + user.getId());
        try {
            // Gender "1" gives 1 and any other real value gives 0, while a null or "N/A" gender
            // falls back to 1, so the male button ends up checked.
            if (user.getGender() != null && !user.getGender().equals("N/A")) {
                if (user.getGender().equals("1")) {
                    gender = 1;
                } else gender = 0;

            }else {
                gender = 1;
            }
        } catch (Exception ignored) {
        }

        tvUserName.setText(user.getName());

        if (user.getFull_name() != null && !user.getFull_name().equals("N/A")) {
            edtFullName.setText(user.getFull_name());
        } else edtFullName.setText("");

        if (user.getBirthday() != null && !user.getBirthday().equals("N/A")) {
            birthday.setText(user.getBirthday());
        } else birthday.setText("");

        // currentDate is parsed as day-month-year: "05-11-1990" sets the picker to 5 November
        // 1990. An unparsable value such as "N/A" throws, and currentDate resets to now; a null
        // birthday leaves it at now.
        try {
            currentDate = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            if (user.getBirthday() != null) {
                currentDate.setTime(format.parse(user.getBirthday()));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            currentDate = Calendar.getInstance();
        }

        if (user.getAddress() != null && !user.getAddress().equals("N/A")) {
            address.setText(user.getAddress());
        } else address.setText("");


        if (user.getPhone() != null && !user.getPhone().equals("N/A")) {
            phone.setText(user.getPhone());
        } else phone.setText("");

        // The listener is attached before the buttons are checked below, so setChecked also runs
        // it; it writes back the same value that gender already holds.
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

        String cmtText = "";
        if (user.getNational_id() != null && !user.getNational_id().equals("N/A")) {
            cmtText = user.getNational_id();
        }
        cmt.setText(cmtText);


        DebugLog.d("select gender " + gender);
        if (gender == 1) {
            rbMale.setChecked(true);
        } else {
            rbFemale.setChecked(true);
        }
    }

    /**
     * Rejects a birthday not shaped like "dd-dd-dddd" by clearing the field and showing a popup,
     * and sends nothing in that case.
     */
    private void updateInfo() {
        String name = edtFullName.getText().toString().trim();
        String birthdayText = birthday.getText().toString().trim();
        String addressText = address.getText().toString().trim();
        String cmtText = cmt.getText().toString().trim();
        String phoneText = phone.getText().toString().trim();

        if(!birthdayText.isEmpty()){
            if (!birthdayText.matches("\\d{2}-\\d{2}-\\d{4}")) {
                birthday.setText("");
                showLoading(false);
                PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.error_birthday));
                return;
            }
        }
        KeyboardUtil.hideKeyboardFrom(getContext(), getView());
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // Birthday, full name, address and national id are added only when non-empty. Phone and
        // gender are always added, so an empty phone is sent as an empty value.
        if(!birthdayText.isEmpty())
            builder.addFormDataPart("birthday", birthdayText);
        if(!name.isEmpty())
            builder.addFormDataPart("full_name", name);


        builder.addFormDataPart("phone", phoneText);

        if(!addressText.isEmpty())
            builder.addFormDataPart("address", addressText);
        if(!cmtText.isEmpty())
            builder.addFormDataPart("national_id", cmtText);
        builder.addFormDataPart("gender", String.valueOf(gender));
        MultipartBody body = builder.build();
        showLoading(true);
        // The request carries the stored access token as a Bearer header and is subscribed on the
        // computation scheduler, with results delivered on the activity's main looper.
        RestAPI.getRestAPI().changeInfo("application/json", "Bearer " + Utils.getAccess_token(), body)
                .subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.from(getActivity().getMainLooper())).subscribe(re -> {
                    showLoading(false);
                    if (re.getCode() == RESTCode.SUCCESS) {
                        Toast.makeText(getContext(),re.getMessage(),Toast.LENGTH_LONG).show();
                        // The returned user is given the current login type before it is saved
                        // under "user_info", so the next updateDataFromUser hides or shows the
                        // password option as before.
                        re.getData().getUser().setLoginType(Utils.getLoginType());
                        SharePreferencesManager.getInstance().setValue("user_info", new Gson().toJson(re.getData().getUser()));
                        updateDataFromUser(re.getData().getUser());
                        PelsaBexSDK.getInstance().notifyUserInfoChange(re.getData().getUser());
                    } else {
                       Toast.makeText(getContext(),re.getMessage(),Toast.LENGTH_LONG).show();
                    }
                }, e ->
                {
                    showLoading(false);
                    // Only an HTTP 401 gets a toast, which shows the response message; every error
                    // is logged afterwards, whatever its type.
                    if (e instanceof HttpException) {
                        HttpException httpException = (HttpException) e;
                        if (httpException.code() == 401) {
                            Toast.makeText(getContext(), httpException.response().message(), Toast.LENGTH_LONG).show();
                            Log.e("changeInfo err", "msg:" + httpException.response().message());
                            Log.e("changeInfo err", "msg:" + httpException.response().errorBody().toString());
                            Log.e("changeInfo err", "msg:" + httpException.message());
                            Log.e("changeInfo err", "msg:" + httpException.getMessage());
                            Log.e("changeInfo err", "msg:" + httpException.getLocalizedMessage());
                        }
                    }
                    Log.e("changeInfo err", "msg:" + e.getMessage());
                    e.printStackTrace();
                });
    }
}
