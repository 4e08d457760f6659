/*
 * Lets a signed-in user change their password. The form is checked for empty fields and a matching
 * repeat, then a confirmation popup appears, and only its OK button sends the change request with
 * the stored access token as a Bearer header. The request runs on the computation scheduler, and
 * its result is handled on the activity's main looper. A failure or refusal shows a popup, while
 * an accepted change with a message leads through a second popup to finishing the activity and
 * logging out.
 */
package vn.pelsabex.sdk.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.KeyboardUtil;
import vn.pelsabex.sdk.util.RESTCode;
import vn.pelsabex.sdk.util.Utils;

public class UpdatePasswordFragment extends BaseFragment {

    /**
     * The three password inputs are bound in onInitFragment, and changePassword reads them, so
     * submit must not fire before the view is initialized.
     */
    EditText oldPwd, edtPass, edtRePass;

    @Override
    public void onAttach(Context context) {
        // Wraps the context with the SDK language so getString results follow PelsaBexSDK.lang
        // instead of the device locale.
        super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));
    }

    @Override
    protected int getViewResource() {
        return R.layout.update_password_fragment;
    }

    @Override
    protected void onInitFragment(View view) {
        oldPwd = view.findViewById(R.id.oldPwd);
        edtRePass = view.findViewById(R.id.rePwd);
        edtPass = view.findViewById(R.id.pwd);


        // Submit only starts validation; nothing goes to the network until the user confirms in
        // the popup.
        view.findViewById(R.id.submit).setOnClickListener(view1 -> {
            changePassword();
        });
        // The support view is optional in the layout, so it is wired only when present, and its
        // link carries the current access token as a query parameter.
        if (view.findViewById(R.id.support) != null)
            view.findViewById(R.id.support).setOnClickListener(view1 -> PelsaBexSDK.getInstance().startActivityWeb("https://help.gamesupport.example/?token=" + Utils.getAccess_token(), getString(R.string.support)));
    }

    // submit
    private void changePassword() {
        // All values are trimmed, so surrounding spaces are never sent as part of a password, and
        // a field holding only spaces counts as empty.
        String oldPass = oldPwd.getText().toString().trim();

        String pass = edtPass.getText().toString().trim();
        String rePass = edtRePass.getText().toString().trim();

        // Checks run in the order old, new, repeat, and the first failing one shows its popup and
        // returns, so each tap reports at most one error.
        if (TextUtils.isEmpty(oldPass)) {
            PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.error_empty_old_pass));
            return;
        }
        if (TextUtils.isEmpty(pass)) {
            PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.error_empty_pass));
            return;
        }
        if (TextUtils.isEmpty(rePass)) {
            PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.error_empty_repass));
            return;
        }

        // The comparison is case-sensitive and made after trimming, so "abc" and "abc " match but
        // "abc" and "ABC" do not.
        if (!pass.equals(rePass)) {
            showLoading(false);
            PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.error_pass_repass_not_match));
            return;
        }
        KeyboardUtil.hideKeyboardFrom(getContext(), getView());

        // ask for confirmation first; after the server answers, the user is logged out
        PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.notify_title), getString(R.string.change_phone_message), getString(R.string.cancel), getString(R.string.ok), view -> {
            showLoading(true);

            // oldPass and pass are captured when submit is tapped, so edits made while the
            // confirmation popup is open are not sent. The main looper is taken from getActivity()
            // at the moment OK is tapped.
            RestAPI.getRestAPI().changePassword("application/json", "Bearer " + Utils.getAccess_token(), oldPass, pass).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.from(getActivity().getMainLooper())).subscribe(register -> {

                // Finish and logout run only from the OK callback of this popup, after a change the
                // server accepted. A refusal shows its message alone. With an empty server message,
                // no popup appears and the user stays signed in.
                if (register.getCode() != RESTCode.SUCCESS)
                    PelsaBexSDK.getInstance().showPopUp(true, register.getMessage());
                else if (!TextUtils.isEmpty(register.getMessage()))
                    PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.notify_title), register.getMessage(), getString(R.string.ok), view1 -> {
                        // The null check covers the activity being gone by the time this OK is
                        // tapped; logout still runs in that case.
                        if (getActivity() != null)
                            getActivity().finish();

                        PelsaBexSDK.getInstance().logout();
                    });

                showLoading(false);
            }, e -> {
                // A transport or parsing error shows the generic failure popup and logs the
                // message, and the user stays signed in.
                showLoading(false);
                PelsaBexSDK.getInstance().showPopUp(true, getString(R.string.upgrade_account_fail));
                Log.e("changeInfo err", "msg:" + e.getMessage());
                e.printStackTrace();
            });
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
