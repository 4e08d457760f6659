/*
 * Hosts the SDK's login and account screens in one activity, and acts as the SDKUI that other code
 * uses to show loading, popups and screen changes. The launching intent's start-type extra picks
 * the first fragment. Every later screen goes through switchFragment, which either shows an
 * existing fragment found by tag or replaces the content area, hides the others, and always pushes
 * a back-stack entry. A static instance field points to the live activity from onCreate to
 * onDestroy, and Back handling depends on the back-stack count.
 */
package vn.pelsabex.sdk.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.FacebookSdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.SDKUI;
import vn.pelsabex.sdk.customviews.NSDialogLoading;
import vn.pelsabex.sdk.util.DebugLog;
import vn.pelsabex.sdk.util.PelsaBexLocaleHelper;

public class ESMainActivity extends AppCompatActivity implements SDKUI {
    /**
     * Values read from the ES_START_TYPE_KEY extra. Several of them map to the same fragment, as
     * getFragmentFromStartType shows.
     */
    public static final int ES_START_TYPE_DEFAULT = 0;
    public static final int ES_START_TYPE_UPGRADE = 1;
    public static final int ES_START_TYPE_UPDATE = 2;
    public static final int ES_START_TYPE_INGAME_MAIN = 3;
    public static final int ES_START_TYPE_INGAME_UPDATE_INFO = 4;
    public static final int ES_START_TYPE_INGAME_UPGRADE_INFO = 5;
    public static final int ES_START_TYPE_ES_LOGIN = 6;
    public static final String ES_START_TYPE_KEY = "ES_START_TYPE";
    public static final String ES_START_UPGRADE_PARAM_KEY = "ES_START_UPGRADE_PARAM_KEY";
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no activity is alive.
     */
    public static ESMainActivity instance;
    /**
     * One loading dialog and one popup are reused for the activity's lifetime, so repeated show
     * and hide calls act on the same fragment.
     */
    NSDialogLoading dialogLoading = new NSDialogLoading();
    MessagePopUp messagePopUp = new MessagePopUp();

    public static boolean isOpenned() {
        // Also false while the activity is finishing, because instance stays set until onDestroy.
        return instance != null && !instance.isFinishing();
    }

    public static ESMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(PelsaBexLocaleHelper.onAttach(newBase, PelsaBexSDK.lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        // A missing intent or extra falls back to ES_START_TYPE_DEFAULT, which opens MainFragment.
        switchFragment(intent != null ? intent.getIntExtra(ES_START_TYPE_KEY, ES_START_TYPE_DEFAULT) : ES_START_TYPE_DEFAULT);
        // getHashKey only writes the signing-key digests to the log.
        getHashKey();
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.d("resume ");
        if (PelsaBexSDK.getInstance().getEssdkResumeCallback() != null)
            PelsaBexSDK.getInstance().getEssdkResumeCallback().onESGAcitivtyResume();
    }

    @Override
    public void onBackPressed() {
        // Checked in order. The upgrade flag from the launching intent wins. Otherwise a single
        // back-stack entry means only the first screen is left, because switchFragment pushes an
        // entry even for that screen. Popping it would empty the container, so the activity
        // finishes instead.
        if (getIntent().getBooleanExtra(ES_START_UPGRADE_PARAM_KEY, false))
            // In the login flow Back ends the login as the upgrade screen's Close button does.
            findViewById(R.id.btnClose).performClick();
        else if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        else
            super.onBackPressed();
    }

    public void switchFragment(int type) {
        Fragment fragment = getFragmentFromStartType(type);
        // Null comes only from an unknown type; for example, type 7 falls through the switch and
        // opens MainFragment.
        if (fragment == null)
            fragment = new MainFragment();
        // The fragment's class name is its tag, so a later switch to the same class can find and
        // reuse it.
        switchFragment(fragment, fragment.getClass().getName(), false);
    }

    /**
     * Maps each start type to a new fragment; an unknown type returns null and the caller
     * substitutes MainFragment.
     */
    private Fragment getFragmentFromStartType(int type) {
        Fragment fragment = null;
        switch (type) {
            case ES_START_TYPE_DEFAULT:
                fragment = new MainFragment();
                break;
            case ES_START_TYPE_UPGRADE:
            case ES_START_TYPE_INGAME_UPGRADE_INFO:
                fragment = new UpgradeFragment();
                break;
            case ES_START_TYPE_UPDATE:
            case ES_START_TYPE_INGAME_UPDATE_INFO:
                fragment = new UpdateInfoFragment();
                break;
            case ES_START_TYPE_INGAME_MAIN:
                fragment = new ESInGameMainFragment();
                break;
            case ES_START_TYPE_ES_LOGIN:
                fragment = new LoginFragment();
                break;
            default:
        }
        return fragment;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void showPopUp(boolean isShow, String message) {
        // Hiding dismisses only a popup that is visible; a popup that is not shown is left alone.
        if (!isShow) {
            if (messagePopUp.isVisible()) messagePopUp.dismiss();
        } else {
            // A popup on screen takes the new message in place.
            messagePopUp.setMessageAndAction(this, message, null);
            // DialogFragment.show on a fragment that is already added throws
            // IllegalStateException, so the popup is shown only when it is not yet added.
            if (!messagePopUp.isAdded()) messagePopUp.show(getFragmentManager(), messagePopUp.getTag());
        }
    }

    @Override
    public void showLoading(boolean isShow) {
        // Any failure while showing or hiding the loading dialog is printed and swallowed, so a
        // loading call never throws to its caller.
        try {
            if (!isShow) {
                dialogLoading.hideView(getFragmentManager());
            } else {
                if (!dialogLoading.isVisible()) {
                    dialogLoading.showView(getFragmentManager(), dialogLoading.getTag());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate, the key hash format Facebook login
     * uses. The standard Java security providers resolve "SHA" to SHA-1, and Base64.DEFAULT adds a
     * trailing newline.
     */
    public void getHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.e("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("KeyHashErorr:", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("KeyHashFail:", e.getMessage());
        }
    }

    @Override
    public void popBackStackOrOpenDefault() {
        int stackCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d("eetwee ", "popBackStackOrOpenDefault" + stackCount);
        // Pops only when more than one entry exists; with one entry nothing happens and the first
        // screen stays.
        if (stackCount > 1) {
            // super.onBackPressed() skips this class's override, so neither the upgrade-flag check
            // nor the finish on the last entry applies here.
            super.onBackPressed();
        }
    }

    @Override
    public void switchFragment(Fragment fragment, String tag, boolean addToBackStack) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_bot, R.animator.slide_out_bot,
                        R.animator.slide_in_bot, R.animator.slide_out_bot);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // A fragment already added under this tag is shown again with its state kept, and the
        // fragment passed in is then not attached. Otherwise the passed fragment replaces whatever
        // is in the content area.
        Fragment found = getSupportFragmentManager().findFragmentByTag(tag);
        if (found != null && found.isAdded()) {
            fragmentTransaction.show(found);
        } else {
            fragmentTransaction.replace(R.id.content, fragment, tag);
        }
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            // On the replace path found is null, so every added fragment is hidden; on the show
            // path every one except the reused fragment is hidden.
            for (Fragment other : fragments) {
                if (other != found && other.isAdded()) {
                    fragmentTransaction.hide(other);
                }
            }
        }
        // Every call pushes a back-stack entry; the tag becomes its name only when requested.
        // onBackPressed and popBackStackOrOpenDefault count on this, since even the first screen
        // adds one entry.
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        } else {
            fragmentTransaction.addToBackStack(null);
        }
        // commit() runs the transaction asynchronously and throws if called after the activity has
        // saved its state.
        fragmentTransaction.commit();
    }
}
