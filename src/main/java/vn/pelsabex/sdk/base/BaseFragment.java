/*
 * Gives SDK screens a shared fragment base. A subclass supplies its layout id and a setup hook;
 * the base inflates the layout, fills an optional version label, wires optional back and close
 * buttons, then calls the hook. Loading, back navigation and fragment switching are passed to the
 * host activity only when it implements SDKUI, and are skipped otherwise. Pop-up messages go
 * through the SDK singleton.
 */
package vn.pelsabex.sdk.base;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.SDKUI;

public abstract class BaseFragment extends Fragment {

    protected abstract void onInitFragment(View v);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(getViewResource(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fallback used if the package lookup fails, so the label then ends in 1.0.0.
        String versionName = "1.0.0";
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The label is optional: a layout without a TextView under this id is left as it is.
        if (view.findViewById(R.id.version) != null && view.findViewById(R.id.version) instanceof TextView) {
            ((TextView) view.findViewById(R.id.version)).setText(getString(R.string.version) + " " + versionName);
        }

        View btnBack = view.findViewById(R.id.btnBack);

        if (btnBack != null)
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popBackStackOrOpenDefault();
                }
            });

        View btnClose = view.findViewById(R.id.btnClose);

        if (btnClose != null)
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes the whole host activity, not only this fragment.
                    getActivity().finish();
                }
            });
        // Runs last, so a subclass finds the shared buttons already wired and may replace their
        // listeners.
        onInitFragment(view);
    }

    protected abstract int getViewResource();


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public void showLoading(boolean show) {
        FragmentActivity activity = getActivity();
        // Covers both a detached fragment, whose activity is null, and a host outside SDKUI.
        if (activity != null && activity instanceof SDKUI) {
            ((SDKUI) activity).showLoading(show);
        }
    }

    protected void showPopUpMessage(boolean isShow, String message) {
        PelsaBexSDK.getInstance().showPopUp(isShow, message);
    }

    protected void showPopUpMessage(boolean isShow, int message) {
        PelsaBexSDK.getInstance().showPopUp(isShow, message);
    }

    public void popBackStackOrOpenDefault() {

        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof SDKUI) {
            ((SDKUI) activity).popBackStackOrOpenDefault();
        }
    }

    protected void switchFragment(Fragment targetFragment, boolean addToBackStack) {


        FragmentActivity activity = getActivity();

        // The target's class name becomes its fragment tag, so two fragments of one class share a
        // tag.
        if (activity != null && activity instanceof SDKUI) {

            ((SDKUI) activity).switchFragment(targetFragment, targetFragment.getClass().getName(), addToBackStack);
        }
    }


}
