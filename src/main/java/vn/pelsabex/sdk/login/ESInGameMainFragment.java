/*
 * Shows the signed-in player's account screen. onInitFragment finishes the host activity when no
 * user is stored. Otherwise it wires the buttons: update info and upgrade push their fragments
 * onto the back stack, news and support open the SDK's web activity, and delete account passes
 * control to the SDK. onResume reads the user again each time the screen returns, so the ID, the
 * name and the choice between update and upgrade follow the current account, for example after
 * coming back from the upgrade screen.
 */
package vn.pelsabex.sdk.login;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.base.BaseFragment;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;
import vn.pelsabex.sdk.util.Utils;

public class ESInGameMainFragment extends BaseFragment {


    private TextView tvUserName, uId, btnDeleteAccount;
    @Override
    protected int getViewResource() {
        return R.layout.ingame_fragment;
    }
    @Override
    public void onAttach(Context context) {
        // The context is wrapped with the SDK's selected language, so resources loaded by this
        // fragment use that locale.
        super.onAttach(PelsaBexLocaleHelper.onAttach(context, PelsaBexSDK.lang));
    }

    @Override
    protected void onInitFragment(View mainView) {
        User user = Utils.getUser();
        // Without a stored user there is nothing to show, so the host activity is finished.
        // getActivity() is null once the fragment is detached, which is why it is checked first.
        if(user == null){
            if(getActivity() != null)
                getActivity().finish();
            return;
        }
        Log.e("PelsaBexSDK", "prvider " + user.getProvider());
        mainView.findViewById(R.id.updateInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true adds the switch to the back stack, so Back returns to this screen.
                switchFragment(new UpdateInfoFragment(), true);
            }
        });
        mainView.findViewById(R.id.upgradeInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchFragment(new UpgradeFragment(), true);
            }
        });
        mainView.findViewById(R.id.event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PelsaBexSDK.getInstance().startActivityWeb(PelsaBexSDK.getInstance().getConfig().getUrlNews(), getString(R.string.news));
            }
        });
        // The layout may have no support view; the listener is attached only when one is found.
        if(mainView.findViewById(R.id.support)!=null){
            mainView.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current access token is appended to the support page address as a query
                    // parameter.
                    PelsaBexSDK.getInstance().startActivityWeb("https://help.portal.example/?token="+ Utils.getAccess_token(), getString(R.string.support));
                }
            });
        }

        tvUserName = mainView.findViewById(R.id.usrName);
        uId = mainView.findViewById(R.id.uId);
        btnDeleteAccount = mainView.findViewById(R.id.btn_delete_account);

        btnDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PelsaBexSDK.getInstance().deleteAccount();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every return to the fragment, and the stored user may have been cleared in
        // the meantime. The early return also skips the view lookups below.
        User user = Utils.getUser();
        if(user == null){
            if(getActivity() != null)
                getActivity().finish();
            return;
        }
        uId.setText("ID: "+ user.getId());
        tvUserName.setText(user.getName());
        // Accounts whose provider is "app_device" see only the upgrade option; every other
        // provider sees only update info. A null provider would throw here.
        if (user.getProvider().equals("app_device")) {
            getView().findViewById(R.id.updateInfo).setVisibility(View.GONE);
            getView().findViewById(R.id.upgradeInfo).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.updateInfo).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.upgradeInfo).setVisibility(View.GONE);
        }
    }
}
