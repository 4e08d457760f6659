package vn.pelsabex.sdk;

import androidx.fragment.app.Fragment;

/**
 * A host of SDK screens: BaseFragment reaches its activity through this.
 */
public interface SDKUI {
    void showLoading(boolean isShow);

    void showPopUp(boolean isShow, String message);

    void popBackStackOrOpenDefault();

    void switchFragment(Fragment fragment, String tag, boolean addToBackStack);
}
