/*
 * Tests the account screens in `ESMainActivity` and the web pages in `ESWebActivity` by clicking
 * through their fragments and checking the game, the stored session and the server. `watchGame`
 * swaps the SDK's callback for a recorder that still forwards each call to the game, so both the
 * recorded arguments and the game's Unity messages can be checked. Navigation goes through the
 * helpers at the end. `loginScreen` and `signIn` make a session, `account` opens the in-game main
 * screen, and `profile` and `password` press the buttons that swap fragments. `view` reads
 * whichever fragment is in `R.id.content` after the looper idles. Server state is read back as
 * JSON or through raw HTTP posts. `offline` points the REST client at a closed port for the
 * requests it wraps.
 */
package vn.pelsabex.sdk.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.PelsaBexCallback;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.rest.RestAPI;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;

/** The in-game account screens and the web pages. */
public class AccountScreensTest extends AppTestCase {
    /** The last argument of each callback the SDK gave the game (MainActivity's own are partly empty). */
    private final Map<String, Object> calls = new HashMap<>();

    @Before
    public void watchGame() {
        // Runs after the base class has started the app, so it replaces the callback installed at
        // start.
        PelsaBexSDK.init(game, (PelsaBexCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PelsaBexCallback.class}, (p, m, a) -> {
                    // Only the first argument is kept, and a later call of the same method
                    // overwrites it. Methods with no arguments record null.
                    calls.put(m.getName(), a == null ? null : a[0]);
                    // Forwarding to `game` keeps MainActivity's own Unity messages flowing, which
                    // `toGame` and `waitToGame` read.
                    return m.invoke(game, a);
                }));
    }

    @Test
    public void accountScreenShowsTheUserWithTheButtonsOfItsProvider() {
        game.startInGameMain();
        // With no session stored, asking for the account screen starts nothing.
        assertNull("opened for nobody", shadowOf(game).peekNextStartedActivity());
        int id = signIn(loginScreen(), "alice");
        View v = view(account());
        assertEquals("ID: " + id, text(v, R.id.uId));
        assertEquals("alice", text(v, R.id.usrName));
        // An account with a name and password shows "update info" and hides "upgrade".
        assertButtons(v, View.VISIBLE, View.GONE);
    }

    @Test
    public void floatingViewOpensTheAccountScreenAndHides() {
        signIn(loginScreen(), "alice");
        View floating = game.findViewById(R.id.floatingView);
        floating.performClick();
        ESMainActivity screen = next(game, ESMainActivity.class);
        // The floating view opens the account screen with the in-game main start type, which shows
        // `ESInGameMainFragment`.
        assertEquals(ESMainActivity.ES_START_TYPE_INGAME_MAIN, screen.getIntent().getIntExtra(ESMainActivity.ES_START_TYPE_KEY, -1));
        assertTrue(fragment(screen) instanceof ESInGameMainFragment);
        game.setEnableFloatingView(false);
        assertEquals(View.GONE, floating.getVisibility());
        game.setEnableFloatingView(true);
        assertEquals(View.VISIBLE, floating.getVisibility());
    }

    @Test
    public void profileReachesTheServerTheStoredUserAndTheGame() {
        signIn(loginScreen(), "alice");
        // Checks that a profile update still works when the stored login type is missing.
        SharePreferencesManager.getInstance().setValue("login_type", null); // kept by no earlier version
        View v = profile(account());
        type(v, R.id.fullName, "Alice Doe");
        type(v, R.id.birthday, "02-03-1990");
        type(v, R.id.phone, "0901");
        type(v, R.id.address, "1 Road");
        type(v, R.id.cmt, "123");
        click(v, R.id.rbFemale);
        click(v, R.id.submit);
        waitFor(() -> calls.containsKey("onUserInfoChange"));
        assertEquals("Alice Doe", ((User) calls.get("onUserInfoChange")).getFull_name());
        JsonObject u = JsonParser.parseString(server.userJson("alice")).getAsJsonObject();
        // The server must hold each typed field. The female radio button is stored as gender "0".
        assertEquals("Alice Doe|02-03-1990|0901|1 Road|123|0", u.get("full_name").getAsString() + "|" + u.get("birthday").getAsString()
                + "|" + u.get("phone").getAsString() + "|" + u.get("address").getAsString() + "|"
                + u.get("national_id").getAsString() + "|" + u.get("gender").getAsString());
        assertEquals("Profile updated", toast());
        // The stored user is updated as well, not just the server and the game.
        assertEquals("02-03-1990", Utils.getUser().getBirthday());
    }

    @Test
    public void profileRefusesABadBirthdayAndAnExpiredToken() {
        signIn(loginScreen(), "alice");
        View v = profile(account());
        type(v, R.id.fullName, "Alice Doe");
        type(v, R.id.birthday, "1990/03/02");
        click(v, R.id.submit);
        // A birthday not in day-month-year form with dashes is refused with the `error_birthday`
        // popup, and the field is cleared.
        assertEquals(game.getString(R.string.error_birthday), popUpText());
        assertEquals("", text(v, R.id.birthday));
        server.expireTokens("alice");
        // The resubmit, with an empty birthday and an expired token, fails with an "Unauthorized"
        // toast. Neither the server nor the game sees the new name.
        click(v, R.id.submit);
        waitFor(() -> "Unauthorized".equals(toast()));
        assertFalse(server.userJson("alice").contains("Alice Doe"));
        assertFalse(calls.containsKey("onUserInfoChange"));
    }

    @Test
    public void changedPasswordLogsOutAndOnlyTheNewOneSignsIn() throws IOException {
        signIn(loginScreen(), "alice");
        ESMainActivity screen = account();
        View v = password(screen);
        type(v, R.id.oldPwd, "pw1");
        type(v, R.id.pwd, "pw2");
        type(v, R.id.rePwd, "pw2");
        click(v, R.id.submit);
        // Submitting first shows a confirmation popup. Only its OK sends the change.
        assertEquals(game.getString(R.string.change_phone_message), popUpText());
        clickPopUp(R.id.btnOK);
        assertEquals("Password changed. Please sign in again.", popUpText());
        // The game is not logged out until the success popup is dismissed.
        assertNull(toGame("OnLogout"));
        clickPopUp(R.id.btnOK);
        assertEquals("", waitToGame("OnLogout"));
        assertTrue(screen.isFinishing());
        assertNull(Utils.getAccess_token());
        // After the change, the session is gone and the server accepts only the new password: 401
        // for pw1, 200 for pw2.
        assertEquals(401, login("alice", "pw1"));
        assertEquals(200, login("alice", "pw2"));
    }

    @Test
    public void passwordChecksEachFieldThenTheOldPasswordAndKeepsTheSessionWhenRefused() throws IOException {
        signIn(loginScreen(), "alice");
        ESMainActivity screen = account();
        View v = password(screen);
        // Each row gives the old, new and repeated password and the name of the expected message
        // string. The fields are checked in that order, and the first bad one is reported. The
        // last row passes every check and reaches the confirmation.
        String[][] steps = {{"", "", "", "error_empty_old_pass"}, {"pwX", "", "", "error_empty_pass"},
                {"pwX", "pw2", "", "error_empty_repass"}, {"pwX", "pw2", "pw3", "error_pass_repass_not_match"},
                {"pwX", "pw2", "pw2", "change_phone_message"}};
        for (String[] s : steps) {
            type(v, R.id.oldPwd, s[0]);
            type(v, R.id.pwd, s[1]);
            type(v, R.id.rePwd, s[2]);
            click(v, R.id.submit);
            // The expected message is looked up by its resource name, so a row names a string
            // rather than its id.
            int message = game.getResources().getIdentifier(s[3], "string", game.getPackageName());
            assertEquals(game.getString(message), popUpText());
        }
        clickPopUp(R.id.btnOK);
        // Confirming sends the wrong old password, and the server's refusal is shown as is.
        assertEquals("The old password is wrong", popUpText());
        clickPopUp(R.id.btnOK);
        assertNull(toGame("OnLogout"));
        assertFalse(screen.isFinishing());
        // A refused change keeps the session and the screen open.
        assertNotNull(Utils.getAccess_token());
        click(v, R.id.submit);
        // The same request is confirmed with the server out of reach.
        offline(() -> clickPopUp(R.id.btnOK));
        assertFailedAndLoadingHidden(screen);
        assertEquals(200, login("alice", "pw1"));
        // Neither failure changed the password: pw1 still signs in and pw2 does not.
        assertEquals(401, login("alice", "pw2"));
    }

    @Test
    public void playNowAccountUpgradesWithTheEmailedCode() throws IOException {
        ESMainActivity screen = upgradeToBob();
        // After the upgrade, the server stores the account with provider "app", the game is told
        // the new name, and the screen shows the update button in place of upgrade.
        assertEquals("app", JsonParser.parseString(server.userJson("bob")).getAsJsonObject().get("provider").getAsString());
        assertEquals("bob", ((User) calls.get("onUserInfoChange")).getName());
        View v = view(screen);
        assertEquals("bob", text(v, R.id.usrName));
        assertButtons(v, View.VISIBLE, View.GONE);
        assertEquals(200, login("bob", "pw9"));
    }

    @Test
    public void upgradedAccountKeepsThePasswordButtonAfterAProfileChange() {
        ESMainActivity screen = upgradeToBob();
        // Dismisses the "Account upgraded" popup before opening the profile.
        clickPopUp(R.id.btnOK);
        View v = profile(screen);
        type(v, R.id.fullName, "Bob Doe");
        click(v, R.id.submit);
        waitFor(() -> "Profile updated".equals(toast()));
        // The password button must still show after the profile update returns the upgraded user.
        assertEquals(View.VISIBLE, v.findViewById(R.id.updatePassword).getVisibility());
    }

    @Test
    public void upgradeWantsEveryFieldAndHidesTheLoadingWhenTheServerIsOut() {
        ESMainActivity screen = upgrade();
        View v = view(screen);
        type(v, R.id.email, "bob@mail.example");
        type(v, R.id.usrName, "bob");
        type(v, R.id.pwd, "pw9");
        type(v, R.id.rePwd, "pw9");
        click(v, R.id.btnRegister);
        // Every other field is filled but the emailed code is empty, so the form stops at a toast
        // without any request.
        assertEquals(game.getString(R.string.missing_info_toast), toast());
        type(v, R.id.emailVerify, "123456");
        // With the code filled, the request is sent to the unreachable server. It fails with the
        // loading dialog removed, and no account is created.
        offline(() -> click(v, R.id.btnRegister));
        assertFailedAndLoadingHidden(screen);
        assertNull(server.userJson("bob"));
    }

    @Test
    public void deleteAccountRevokesItsTokensAndLogsOut() throws IOException {
        signIn(loginScreen(), "alice");
        String token = Utils.getAccess_token();
        ESMainActivity screen = account();
        // Deleting logs the game out with an empty message and reports true through
        // `onDeleteAccountCallback`.
        click(view(screen), R.id.btn_delete_account);
        assertEquals("", waitToGame("OnLogout"));
        assertEquals(true, calls.get("onDeleteAccountCallback"));
        assertTrue(screen.isFinishing());
        assertNull(server.userJson("alice"));
        // The old access token is refused (401) by the user endpoint after the delete, and the
        // account can no longer sign in.
        assertEquals(401, code(post("v1/auth/user", token, "")));
        assertEquals(401, login("alice", "pw1"));
    }

    @Test
    public void webPagesOpenWithTheirTitleAndClose() throws ClassNotFoundException {
        ESMainActivity first = loginScreen();
        click(view(first), R.id.privacy);
        // The privacy link on the login screen opens `ESWebActivity` with a URL ending in
        // "/privacy" and the privacy title.
        assertWeb(shadowOf(game).getNextStartedActivity(), "/privacy", R.string.privacy);
        signIn(first, "alice");
        ESMainActivity screen = account();
        click(view(screen), R.id.support);
        // The support page URL ends with the current access token as a query parameter.
        assertWeb(shadowOf(game).getNextStartedActivity(), "?token=" + Utils.getAccess_token(), R.string.support);
        click(view(screen), R.id.event);
        ESWebActivity web = next(game, ESWebActivity.class);
        assertEquals(game.getString(R.string.news), ((TextView) web.findViewById(R.id.es_title)).getText().toString());
        WebView page = web.findViewById(R.id.webView);
        assertEquals(server.url() + "web/news", shadowOf(page).getLastLoadedUrl());

        Uri[][] chosen = new Uri[1][];
        // A chooser request from the page makes the web activity start a pick intent for a result.
        // The picked files arrive in the callback given here.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/1");
        // Robolectric has no WebView provider to read the chooser's result: a minimal one does.
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        // Every method of this proxy gives back the intent's data as a one-element array when the
        // result is `RESULT_OK`, and null otherwise.
        Object statics = proxy("android.webkit.WebViewFactoryProvider$Statics",
                a -> a[0].equals(Activity.RESULT_OK) ? new Uri[]{((Intent) a[1]).getData()} : null);
        // Every method of the provider proxy returns the statics proxy. The field is cleared in
        // `finally`, so no later test sees this provider.
        ReflectionHelpers.setStaticField(factory, "sProviderInstance", proxy("android.webkit.WebViewFactoryProvider", a -> statics));
        try {
            shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        } finally {
            ReflectionHelpers.setStaticField(factory, "sProviderInstance", null);
        }
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        click(web.getWindow().getDecorView(), R.id.btnClose);
        // The close button finishes the web activity.
        assertTrue(web.isFinishing());
    }

    @Test
    public void webPageFollowsOnlyWebFallbacksAndRetriesAFailedPageOnce() {
        String news = server.url() + "web/news", pay = server.url() + "web/pay";
        PelsaBexSDK.getInstance().startActivityWeb(news, "News");
        WebView page = next(game, ESWebActivity.class).findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Makes starting an activity with no matching app fail, so the "shop" link falls back to
        // its browser URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes these links
        String link = "intent://x#Intent;scheme=shop;S.browser_fallback_url=%s;end";
        // A `file:` fallback is not loaded; the link is still consumed, and the page stays on the
        // news URL.
        assertTrue(client.shouldOverrideUrlLoading(page, String.format(link, Uri.encode("file:///data/x"))));
        assertEquals(news, shadowOf(page).getLastLoadedUrl());
        // A fallback on the server's web address is loaded in the page.
        assertTrue(client.shouldOverrideUrlLoading(page, String.format(link, Uri.encode(pay))));
        assertEquals(pay, shadowOf(page).getLastLoadedUrl());
        // A query parameter with no value maps to an empty string.
        assertEquals("", ESWebActivity.getQueryMap("market://details?id=shop.app&referrer").get("referrer"));

        // The first error on a page reloads the same URL.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", news);
        assertEquals(news, shadowOf(page).getLastLoadedUrl());
        page.loadUrl("about:blank"); // what the failed page shows
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", news);
        // Once the error page is showing, a second error does not reload, so a failed page is
        // retried only once.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- helpers

    private ESMainActivity loginScreen() {
        game.login();
        return next(game, ESMainActivity.class);
    }

    /** Ends the open login screen with a server session of a new account (password pw1), as a login screen does. */
    private int signIn(ESMainActivity screen, String name) {
        int id = server.addUser(name, name + "@mail.example", "pw1");
        screen.setResult(PelsaBexSDK.RESULT_LOGIN, new Intent().putExtra("data_user", server.sessionJson(name)));
        screen.finish();
        endLogin(screen);
        return id;
    }

    private void endLogin(ESMainActivity screen) {
        // Screens that end themselves, as after play-now, finish after posted work, so the looper
        // is run until this one is finishing.
        waitFor(screen::isFinishing);
        returnResult(game, screen);
        waitToGame("OnLoginSuccess");
    }

    /** Play-now login, then the account screen's upgrade form. */
    private ESMainActivity upgrade() {
        ESMainActivity first = loginScreen();
        // Play-now shows a popup, and its OK ends the login screen.
        click(view(first), R.id.playNow);
        popUpText();
        clickPopUp(R.id.btnOK);
        endLogin(first);
        ESMainActivity screen = account();
        // A play-now account shows "upgrade" and hides "update info".
        assertButtons(view(screen), View.GONE, View.VISIBLE);
        click(view(screen), R.id.upgradeInfo);
        assertTrue(fragment(screen) instanceof UpgradeFragment);
        return screen;
    }

    /** Upgrades a play-now account to "bob" (password pw9) with the emailed code. */
    private ESMainActivity upgradeToBob() {
        ESMainActivity screen = upgrade();
        View v = view(screen);
        type(v, R.id.email, "bob@mail.example");
        click(v, R.id.getEmailCode);
        // Asking for the code shows a popup naming the address, and the code is then read from the
        // server.
        assertEquals("A verification code was sent to bob@mail.example", popUpText());
        clickPopUp(R.id.btnOK);
        type(v, R.id.emailVerify, server.lastCode("bob@mail.example"));
        type(v, R.id.usrName, "bob");
        type(v, R.id.pwd, "pw9");
        type(v, R.id.rePwd, "pw9");
        click(v, R.id.btnRegister);
        // The success popup is left open; the caller dismisses it.
        assertEquals("Account upgraded", popUpText());
        return screen;
    }

    /** The server can't be reached (nothing listens on port 9 here) for the requests that run sends. */
    private static void offline(Runnable run) {
        String api = System.getProperty(RestAPI.API_HOST_PROPERTY);
        System.setProperty(RestAPI.API_HOST_PROPERTY, "http://127.0.0.1:9/");
        // Both cached Retrofit instances are cleared, so the next request builds one with the new
        // host.
        ReflectionHelpers.setStaticField(RestAPI.class, "retrofit", null);
        ReflectionHelpers.setStaticField(RestAPI.class, "retrofit2_2", null);
        try {
            run.run();
        } finally {
            // The host is restored in `finally` and the caches are cleared again, so later
            // requests go back to the test server even if the wrapped step fails.
            System.setProperty(RestAPI.API_HOST_PROPERTY, api);
            ReflectionHelpers.setStaticField(RestAPI.class, "retrofit", null);
            ReflectionHelpers.setStaticField(RestAPI.class, "retrofit2_2", null);
        }
    }

    private void assertFailedAndLoadingHidden(ESMainActivity screen) {
        assertEquals(game.getString(R.string.upgrade_account_fail), popUpText());
        // A failed request must also remove the loading dialog, not only show the failure popup.
        assertFalse(screen.dialogLoading.isAdded());
    }

    private ESMainActivity account() {
        game.startInGameMain();
        return next(game, ESMainActivity.class);
    }

    private static View profile(ESMainActivity screen) {
        click(view(screen), R.id.updateInfo);
        return view(screen);
    }

    private static View password(ESMainActivity screen) {
        click(profile(screen), R.id.updatePassword);
        return view(screen);
    }

    private static androidx.fragment.app.Fragment fragment(ESMainActivity screen) {
        // Idling first lets pending fragment transactions commit, so the lookup finds the fragment
        // a click just swapped in.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static View view(ESMainActivity screen) {
        return fragment(screen).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void assertButtons(View v, int update, int upgrade) {
        assertEquals(update, v.findViewById(R.id.updateInfo).getVisibility());
        assertEquals(upgrade, v.findViewById(R.id.upgradeInfo).getVisibility());
    }

    private void assertWeb(Intent intent, String urlEnd, int title) {
        // Checks that the intent targets `ESWebActivity`, that its URL ends as given, and that its
        // title extra matches the string resource.
        assertEquals(ESWebActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra(ESWebActivity.URL), intent.getStringExtra(ESWebActivity.URL).endsWith(urlEnd));
        assertEquals(game.getString(title), intent.getStringExtra(ESWebActivity.TITLE));
    }

    private static Object proxy(String type, java.util.function.Function<Object[], Object> answer) throws ClassNotFoundException {
        // Builds an implementation of the named interface whose every method returns `answer`
        // applied to the call's arguments.
        return Proxy.newProxyInstance(AccountScreensTest.class.getClassLoader(), new Class<?>[]{Class.forName(type)}, (p, m, a) -> answer.apply(a));
    }

    private static int login(String name, String password) throws IOException {
        // Posts the login form and returns the server's result code, for example 200 for the right
        // password and 401 for a wrong one.
        return code(post("v1/auth/login", null, "login=" + name + "&password=" + password));
    }

    private static int code(String body) {
        // The code is read from the JSON body's "code" field, not from the HTTP status.
        return JsonParser.parseString(body).getAsJsonObject().get("code").getAsInt();
    }

    private static String post(String path, String token, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(form.getBytes());
        // Status codes of 400 and above have their body on the error stream, so a 401 reply can
        // still be parsed.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes());
        }
    }
}
