/*
 * Tests Bridge, the activity started for each game command: the test runs a command, takes the
 * Bridge it started, lets it finish and compares the ordered calls on a recording
 * PelsaBexEventCallback, which always end with onViewClose. Bridge keeps state in static fields,
 * so they are reset before and after each test.
 */
package com.pribevan.sgc.esgamebridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.R;
import vn.pelsabex.sdk.login.ESMainActivity;
import vn.pelsabex.sdk.login.ESWebActivity;
import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.util.Utils;

/** Bridge runs each command for the game and reports to its PelsaBexEventCallback. */
public class BridgeTest extends AppTestCase {
    private final List<String> calls = new ArrayList<>();
    /**
     * Dynamic proxy that records each callback call as the method name plus its arguments in
     * Arrays.toString form, such as onLogout or onWebBillingResult[order-1, 20000].
     */
    private final Bridge.PelsaBexEventCallback callback = (Bridge.PelsaBexEventCallback) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{Bridge.PelsaBexEventCallback.class},
            (p, m, a) -> calls.add(m.getName() + (a == null ? "" : Arrays.toString(a))));

    @Before
    @After
    public void resetBridge() {
        // Drops the SDK instance and callback, points unityActivity at the test's game activity,
        // and clears the private _waitForCallback flag through reflection.
        Bridge.sdkInstance = null;
        Bridge.pelsaBexEventCallback = null;
        Bridge.unityActivity = game;
        ReflectionHelpers.setStaticField(Bridge.class, "_waitForCallback", false);
    }

    private Bridge launch(Runnable command) {
        // Cleared before each command so closes compares only that command's reports.
        calls.clear();
        command.run();
        return next(game, Bridge.class);
    }

    /** Waits for bridge to finish, destroys it and checks what the callback got. */
    private void closes(Bridge bridge, String... reported) {
        // Bridge finishes itself; returnResult then delivers its result to the game before the
        // recorded calls are compared.
        waitFor(bridge::isFinishing);
        returnResult(game, bridge);
        List<String> expected = new ArrayList<>(Arrays.asList(reported));
        // Every command is expected to end with onViewClose after its own reports.
        expected.add("onViewClose");
        assertEquals(expected, calls);
    }

    private static void afterOneSecond() {
        // Advances the main looper clock one second and runs work delayed up to then; the Play
        // purchase and support page commands need it before they finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void eachCommandRunsReportsAndFinishes() {
        int id = server.addUser("ann", "ann@example.com", "secret1");
        Register session = Register.fromJson(server.sessionJson("ann"));
        // With only a refresh token stored, init refreshes the session and reports onLoginSuccess
        // with "Token refreshed", code 0 and the user's id.
        Utils.setRefresh_token(session.getData().getAuth().getRefresh_token());
        Bridge bridge = launch(() -> Bridge.getInstance().InitPelsaBexSDK(callback));
        closes(bridge, "onLoginSuccess[Token refreshed, 0, " + id + "]");

        bridge = launch(Bridge.getInstance()::Login);
        Activity screen = next(bridge, ESMainActivity.class);
        // Closing the login screen with no result is reported as onLoginFailure "login closed"
        // with code 0.
        screen.finish();
        returnResult(bridge, screen);
        closes(bridge, "onLoginFailure[login closed, 0]");

        bridge = launch(() -> Bridge.getInstance().DoGGBillingPurchase("gem1", "s1", "p1", "x"));
        afterOneSecond();
        closes(bridge, "onGGBillingResult[false, " + game.getString(R.string.gg_purchase_not_ready) + "]");

        bridge = launch(() -> Bridge.getInstance().DoWebBillingPurchase("gem2", "s1", "p1", "x"));
        // Effectively final copy so the lambda below can use it.
        Bridge host = bridge;
        // Waits until Bridge has started the page for a REQUEST_WEB_PURCHASE result.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult().requestCode == PelsaBexSDK.REQUEST_WEB_PURCHASE);
        ESWebActivity page = next(bridge, ESWebActivity.class);
        page.paymentResult("order-1", 20000);
        returnResult(bridge, page);
        closes(bridge, "onWebBillingResult[order-1, 20000]");

        bridge = launch(Bridge.getInstance()::ShowWebSupportPage);
        // The support page URL ends with the current access token.
        assertTrue(shadowOf(bridge).getNextStartedActivity().getStringExtra(ESWebActivity.URL).endsWith(Utils.getAccess_token()));
        afterOneSecond();
        closes(bridge);

        bridge = launch(Bridge.getInstance()::Logout);
        closes(bridge, "onLogout");
        assertNull(Utils.getAccess_token());
    }

    @Test
    public void commandWithoutInitReportsAnErrorAndFinishes() {
        // The callback is set but no SDK instance exists, so Login reports onError and Bridge
        // still finishes and closes.
        Bridge.pelsaBexEventCallback = callback;
        closes(launch(Bridge.getInstance()::Login), "onError[PelsaBexSDK instance not found.]");
    }
}
