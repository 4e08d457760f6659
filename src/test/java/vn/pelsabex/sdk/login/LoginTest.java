/*
 * Drives the SDK's login screens from start to finish under Robolectric against a test server,
 * from the game's login call to the JSON the game receives. Private helpers open the main or
 * account screen, fill and submit forms, then wait for the SDK activity to finish before
 * returnResult passes its result back and the OnLoginSuccess message is read. Google and Facebook
 * answers are injected by pulling their listeners out of the SDK singletons by reflection and
 * calling them directly. The helpers shown, v, popUp and turnDuring are package-visible so
 * RegistrationTest reuses them.
 */
package vn.pelsabex.sdk.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.pribevan.sgc.customunityplayer.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.util.NSFacebookLogin;
import vn.pelsabex.sdk.util.NSGoogleLogin;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;

public class LoginTest extends AppTestCase {

    /**
     * Starts a login from the game and takes the SDK activity it launched, then waits until
     * MainFragment fills the content container; most tests begin here.
     */
    private ESMainActivity openLogin() {
        game.login();
        ESMainActivity s = next(game, ESMainActivity.class);
        waitFor(() -> shown(s) instanceof MainFragment);
        return s;
    }

    /**
     * The same id btnSigin is the MainFragment button that opens LoginFragment and the
     * LoginFragment submit button, so what a click does depends on which fragment is shown.
     */
    private ESMainActivity openAccountLogin() {
        ESMainActivity s = openLogin();
        click(v(s), R.id.btnSigin);
        waitFor(() -> shown(s) instanceof LoginFragment);
        return s;
    }

    /** Types a name and a password into the account login form. */
    private static void typeLogin(ESMainActivity s, String name, String password) {
        type(v(s), R.id.usrName, name);
        type(v(s), R.id.pwd, password);
    }

    /**
     * Returns null while nothing is attached to R.id.content, which is why callers compare it
     * inside waitFor instead of reading it once.
     */
    static Fragment shown(ESMainActivity s) {
        return s.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * requireView throws if the shown fragment has no view, so it is only called after waiting for
     * the expected fragment type.
     */
    static View v(ESMainActivity s) {
        return shown(s).requireView();
    }

    /** The screen finishes with its login; the game then hears of it. */
    private String end(ESMainActivity s) {
        // Waiting for isFinishing first makes returnResult deliver the result the activity has
        // already set, and only then is the game's message read.
        waitFor(s::isFinishing);
        returnResult(game, s);
        return waitToGame("OnLoginSuccess");
    }

    static void popUp(String text) {
        // Any other or missing pop-up text keeps the wait going instead of failing an assertion
        // straight away.
        waitFor(() -> text.equals(popUpText()));
    }

    /** The screen turns (it is made anew) while the server holds the answer to what button sends; gives the new screen. */
    static ESMainActivity turnDuring(ESMainActivity s, int button) {
        // The click and the recreation both happen inside the lock on server, and the main looper
        // is idled there too, so the new activity is in place before the lock is released.
        synchronized (server) {
            click(v(s), button);
            s.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The instance comes from ESMainActivity.getInstance because s is still the old, destroyed
        // screen.
        return ESMainActivity.getInstance();
    }

    private void storeSession() {
        // Only the refresh token from ann's session JSON is stored, so a later game.login has to
        // renew the session itself.
        server.addUser("ann", "ann@x.io", "pw1");
        Utils.setRefresh_token(Register.fromJson(server.sessionJson("ann")).getData().getAuth().getRefresh_token());
    }

    @Test
    public void serverSettingsChooseTheLoginButtons() {
        // With both settings at 0, the restarted SDK must hide the Facebook and play-now buttons
        // while Google, sign-in and registration stay visible.
        server.setSetting("toggle_facebook_auth", 0);
        server.setSetting("toggle_play_now", 0);
        PelsaBexSDK.getInstance().onDestroy(); // the game closes and starts again
        game = start(Robolectric.buildActivity(MainActivity.class));
        // The config arrives after the restart, so the test waits until getDisplayFb shows the new
        // value before opening the screen.
        waitFor(() -> PelsaBexSDK.getInstance().getConfig().getDisplayFb() == 0);
        assertEquals(game.getResources().getInteger(R.integer.es_client_id), PelsaBexSDK.getInstance().getSdkConfig().getClientId());
        MainFragment f = (MainFragment) shown(openLogin());
        assertEquals(View.GONE, f.btnLoginFacebook.getVisibility());
        assertEquals(View.GONE, f.btnPlayFree.getVisibility());
        assertEquals(View.VISIBLE, f.btnLoginGoogle.getVisibility());
        assertEquals(View.VISIBLE, f.btnSigin.getVisibility());
        assertEquals(View.VISIBLE, f.btnRegistration.getVisibility());
    }

    @Test
    public void sessionCheckRenewsAStoredSessionWithoutAScreen() {
        ESMainActivity s = openLogin();
        // Closing the first screen reports OnLoginFailure; after that a stale refresh token makes
        // game.login open the screen again with start type 0.
        click(v(s), R.id.btnClose);
        returnResult(game, s);
        assertNotNull(waitToGame("OnLoginFailure"));
        Utils.setRefresh_token("stale");
        game.login();
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals(0, shadowOf(game).getNextStartedActivity().getIntExtra(ESMainActivity.ES_START_TYPE_KEY, -1));

        // With a valid refresh token the same call succeeds without a screen: no activity is
        // started and an access token is stored.
        storeSession();
        game.login();
        String json = waitToGame("OnLoginSuccess");
        assertTrue(json, json.contains("\"code\":0") && json.contains("\"name\":\"ann\""));
        assertNull(shadowOf(game).peekNextStartedActivity());
        assertNotNull(Utils.getAccess_token());
    }

    @Test
    public void accountLoginEndsWithTheUser() {
        server.addUser("ann", "ann@x.io", "pw1");
        ESMainActivity s = openAccountLogin();
        typeLogin(s, "ann", "pw1");
        // This second btnSigin click hits the LoginFragment submit button.
        click(v(s), R.id.btnSigin);
        String json = end(s);
        assertTrue(json, json.contains("\"code\":0") && json.contains("\"name\":\"ann\""));
        assertNotNull(PelsaBexSDK.getInstance().getRegisterObj());
        assertNotNull(Utils.getRefresh_token());
    }

    @Test
    public void accountLoginAnsweringATurnedScreenIsDroppedAndTheNextOneLogsIn() {
        server.addUser("ann", "ann@x.io", "pw1");
        ESMainActivity s = openAccountLogin();
        typeLogin(s, "ann", "pw1");
        // The recreated activity starts at MainFragment, found by its class-name tag, so the
        // account form is reopened; the answer meant for the old screen must not count, leaving
        // exactly one OnLoginSuccess.
        ESMainActivity turned = turnDuring(s, R.id.btnSigin);
        click(turned.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()).requireView(), R.id.btnSigin);
        typeLogin(turned, "ann", "pw1");
        click(v(turned), R.id.btnSigin);
        assertTrue(end(turned).contains("\"name\":\"ann\""));
        assertEquals(1, logins());
    }

    @Test
    public void accountLoginRefusesEmptyFieldsAndAWrongPassword() {
        server.addUser("ann", "ann@x.io", "pw1");
        ESMainActivity s = openAccountLogin();
        // A name of two spaces counts as missing; then a wrong password brings login_error and the
        // screen stays open.
        typeLogin(s, "  ", "pw1");
        click(v(s), R.id.btnSigin);
        popUp(s.getString(R.string.missing_info_toast));
        clickPopUp(R.id.btnOK);
        typeLogin(s, "ann", "pw2");
        click(v(s), R.id.btnSigin);
        popUp(s.getString(R.string.login_error));
        assertFalse(s.isFinishing());
    }

    @Test
    public void playNowAsksFirstThenLogsInTheDevice() {
        ESMainActivity s = openLogin();
        click(v(s), R.id.playNow);
        popUp(s.getString(R.string.fast_login_warning));
        clickPopUp(R.id.btnCancel); // dismissing frees the button
        click(v(s), R.id.playNow);
        popUp(s.getString(R.string.fast_login_warning));
        clickPopUp(R.id.btnOK);
        // Code 1 with provider app_device marks a device login, where the account login gave code
        // 0.
        String json = end(s);
        assertTrue(json, json.contains("\"code\":1") && json.contains("\"provider\":\"app_device\""));
    }

    /** A play-now login of an account the server limits, up to the upgrade screen it opens. */
    private ESMainActivity limitedPlayNowUpgradeScreen() {
        // With the play-now limitation at 1, the finished play-now screen leads to an upgrade
        // screen instead of a reported success, and upgradeScreen(0) checks that no OnLoginSuccess
        // has gone out yet.
        server.setPlayNowLimitation(1);
        ESMainActivity s = openLogin();
        click(v(s), R.id.playNow);
        popUp(s.getString(R.string.fast_login_warning));
        clickPopUp(R.id.btnOK);
        waitFor(s::isFinishing);
        returnResult(game, s);
        return upgradeScreen(0);
    }

    /** The upgrade screen the SDK opened in login mode, once the game has had the given number of logins. */
    private ESMainActivity upgradeScreen(int logins) {
        // The intent is only peeked, so next can still take and launch it; the extras must give
        // the upgrade start type with the upgrade parameter true.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent upgrade = shadowOf(game).peekNextStartedActivity();
        assertEquals(ESMainActivity.ES_START_TYPE_UPGRADE, upgrade.getIntExtra(ESMainActivity.ES_START_TYPE_KEY, -1));
        assertTrue(upgrade.getBooleanExtra(ESMainActivity.ES_START_UPGRADE_PARAM_KEY, false));
        assertEquals(logins, logins());
        ESMainActivity up = next(game, ESMainActivity.class);
        waitFor(() -> shown(up) instanceof UpgradeFragment);
        return up;
    }

    private static long logins() {
        // Idling lets queued messages reach UnityPlayer.messages; entries are counted when their
        // element at index 1 equals OnLoginSuccess.
        shadowOf(Looper.getMainLooper()).idle();
        return UnityPlayer.messages.stream().filter(m -> m[1].equals("OnLoginSuccess")).count();
    }

    @Test
    public void limitedPlayNowAccountUpgradesBeforeTheLoginEndsAndOnEachSessionCheck() {
        ESMainActivity up = limitedPlayNowUpgradeScreen();
        // Closing the upgrade screen ends the held login with code 1.
        click(v(up), R.id.btnClose);
        assertTrue(waitToGame("OnLoginSuccess").contains("\"code\":1"));
        returnResult(game, up);
        game.login(); // the session check renews the stored session
        // The renewed session is limited too, so a second upgrade screen opens with one login
        // counted, and closing it brings the count to 2.
        click(v(upgradeScreen(1)), R.id.btnClose);
        assertEquals(2, logins());
    }

    @Test
    public void backOnTheLoginUpgradeScreenEndsTheLoginOnce() {
        ESMainActivity up = limitedPlayNowUpgradeScreen();
        // Back must end the login just as close does, and only once: the count is 1 after the
        // result returns.
        up.onBackPressed();
        returnResult(game, up);
        assertEquals(1, logins());
    }

    @Test
    public void googleAccountLogsInWithItsToken() throws Exception {
        ESMainActivity s = openLogin();
        // Takes the listener the SDK registered on the NSGoogleLogin singleton and hands it an
        // account made from JSON with token g-1, so no real Google sign-in runs.
        NSGoogleLogin.IGoogleLoginListener listener = (NSGoogleLogin.IGoogleLoginListener) field(NSGoogleLogin.getInstance(), "iGoogleLoginListener");
        listener.onGoogleSigned(GoogleSignInAccount.zab(
                "{\"tokenId\":\"g-1\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g\"}"));
        String json = end(s);
        // Code 2 and provider google mark a Google login, and the stored login type follows it.
        assertTrue(json, json.contains("\"code\":2") && json.contains("\"provider\":\"google\""));
        assertEquals(User.LoginType.Google, Utils.getLoginType());
    }

    /** Facebook's answer to the login screen's Facebook button, with the given access token. */
    @SuppressWarnings("unchecked")
    private static void facebookAnswers(String token) throws Exception {
        // Finds the entry registered for the Facebook login request code in the callback manager's
        // callbacks map, then scans that object's declared fields for the FacebookCallback it
        // holds; if several match, the last one wins.
        Object login = ((Map<Integer, ?>) field(field(NSFacebookLogin.getInstance(), "callbackManager"), "callbacks"))
                .get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
        FacebookCallback<LoginResult> callback = null;
        for (Field f : login.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(login) instanceof FacebookCallback) callback = (FacebookCallback<LoginResult>) f.get(login);
        }
        // The access token carries the given string, application id app and user id u1, with every
        // other argument null.
        callback.onSuccess(new LoginResult(new AccessToken(token, "app", "u1", null, null, null, null, null, null, null),
                Collections.emptySet(), Collections.emptySet()));
    }

    @Test
    public void facebookAccountLogsInWithItsToken() throws Exception {
        ESMainActivity s = openLogin();
        facebookAnswers("fb-1");
        String json = end(s);
        // Code 3 and provider facebook mark a Facebook login.
        assertTrue(json, json.contains("\"code\":3") && json.contains("\"provider\":\"facebook\""));
    }

    @Test
    public void facebookLoginTheServerRefusesShowsItsMessage() throws Exception {
        ESMainActivity s = openLogin();
        // A token of one space is refused by the server, whose message is shown as is; the screen
        // stays open and no access token is stored.
        facebookAnswers(" ");
        popUp("Missing token or provider");
        assertFalse(s.isFinishing());
        assertNull(Utils.getAccess_token());
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at fields declared on the object's own class, so an inherited field makes
        // getDeclaredField throw NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void logoutClearsTheSession() {
        storeSession();
        game.login();
        waitToGame("OnLoginSuccess");
        // Google keeps its account from an earlier run of the app.
        Storage.getInstance(game).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        game.logout();
        // OnLogout carries an empty string; after it the Google account, both tokens, the saved
        // user_info and the register object are all cleared.
        assertEquals("", toGame("OnLogout"));
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
        assertNull(Utils.getAccess_token());
        assertNull(Utils.getRefresh_token());
        assertNull(SharePreferencesManager.getInstance().getValue("user_info"));
        assertNull(PelsaBexSDK.getInstance().getRegisterObj());
    }

    @Test
    public void sdkScreensFollowTheSdkLanguage() {
        // The language changes the locale of the SDK screen's context only; the game's own
        // resources stay en.
        PelsaBexSDK.lang = "vi";
        assertEquals("vi", v(openLogin()).getContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", game.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // lang is static, so the test resets it to null itself, and the next screen then falls
        // back to en.
        PelsaBexSDK.lang = null;
        assertEquals("en", v(openLogin()).getContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Shows loading on the game, finds the dialog by its PelsaBexLoading tag and checks the
     * resource ids the background and spinner drawables came from, so the day and night tests
     * share it.
     */
    private Dialog loading(int bg, int spinner) {
        PelsaBexSDK.getInstance().showLoading(true);
        waitFor(() -> game.getFragmentManager().findFragmentByTag("PelsaBexLoading") != null);
        Dialog d = ((DialogFragment) game.getFragmentManager().findFragmentByTag("PelsaBexLoading")).getDialog();
        assertTrue(d.isShowing());
        assertEquals(bg, shadowOf(d.findViewById(R.id.loading_bg).getBackground()).getCreatedFromResId());
        assertEquals(spinner, shadowOf(((ProgressBar) d.findViewById(R.id.rotateloading)).getIndeterminateDrawable()).getCreatedFromResId());
        return d;
    }

    @Test
    public void popUpsAndLoadingShowOnTheScreenInFront() {
        PelsaBexSDK sdk = PelsaBexSDK.getInstance();
        boolean[] fired = new boolean[2];
        // The two callbacks set separate flags, and a single OK click is expected to set both.
        sdk.showPopUp(true, "T", "M", "No", "Yes", b -> fired[0] = true, d -> fired[1] = true);
        assertEquals("M", popUpText());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("T No Yes", text(d, R.id.es_title) + " " + text(d, R.id.cancelTxt) + " " + text(d, R.id.okTxt));
        clickPopUp(R.id.btnOK);
        assertTrue(fired[0] && fired[1]);
        // The overload taking a string resource gives a one-button pop-up with btnCancel gone.
        sdk.showPopUp(true, R.string.login_error);
        assertEquals(game.getString(R.string.login_error), popUpText());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).getVisibility());

        Dialog l = loading(R.drawable.shape_black_border, R.drawable.progress_circle);
        sdk.showLoading(false);
        waitFor(() -> !l.isShowing());

        // Once an SDK screen is in front, loading goes to its dialogLoading and the pop-up to that
        // activity's fragment manager under the MessagePopUp tag.
        ESMainActivity s = openLogin();
        sdk.showLoading(true);
        waitFor(() -> s.dialogLoading.isAdded());
        sdk.showPopUp(true, "On top");
        assertEquals("On top", popUpText());
        assertNotNull(s.getFragmentManager().findFragmentByTag("MessagePopUp"));
    }

    @Test
    @Config(qualifiers = "night")
    public void loadingUsesTheDarkArtAtNight() {
        // The night qualifier gives the white border and the dark spinner.
        loading(R.drawable.shape_white_border, R.drawable.progress_dark_circle);
    }
}
