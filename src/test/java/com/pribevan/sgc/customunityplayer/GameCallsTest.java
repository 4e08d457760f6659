/*
 * Drives MainActivity's public calls the way the game does and checks the JSON that reaches the
 * game: login through the ESMainActivity result, Play and web purchases through the SDK and
 * ESWebActivity, and config and floating-view setters through PelsaBexSDK. Users and sessions come
 * from the test REST server.
 */
package com.pribevan.sgc.customunityplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.SDKConfig;
import vn.pelsabex.sdk.login.ESMainActivity;
import vn.pelsabex.sdk.login.ESWebActivity;
import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.model.User;
import vn.pelsabex.sdk.util.Utils;

/** The game's calls on MainActivity and the messages that reach Unity. */
public class GameCallsTest extends AppTestCase {

    @Test
    public void loginScreenResultsAndLogoutReachTheGame() {
        // The returned user id is matched later in the OnLoginSuccess JSON.
        int id = server.addUser("ann", "ann@example.com", "secret1");
        game.login();
        Activity screen = next(game, ESMainActivity.class);
        // Finishing with no result set gives a cancelled result, which reaches the game as
        // OnLoginFailure with code 0 and "login closed".
        screen.finish();
        returnResult(game, screen);
        assertEquals("{\"code\":0,\"message\":\"login closed\"}", toGame("OnLoginFailure"));

        game.login();
        screen = next(game, ESMainActivity.class);
        // Builds the screen's result by hand: the server's session JSON with the login type set to
        // Google, serialized by Gson into the data_user extra under RESULT_LOGIN.
        Register register = Register.fromJson(server.sessionJson("ann"));
        register.getData().getUser().setLoginType(User.LoginType.Google);
        screen.setResult(PelsaBexSDK.RESULT_LOGIN, new Intent().putExtra("data_user", new Gson().toJson(register)));
        screen.finish();
        returnResult(game, screen);
        // The JSON doubles as the failure message; only the prefix is checked: message, code 2,
        // then the user's id and name.
        assertTrue(toGame("OnLoginSuccess"), toGame("OnLoginSuccess")
                .startsWith("{\"message\":\"Signed in\",\"code\":2,\"user\":{\"id\":" + id + ",\"name\":\"ann\""));

        game.logout();
        // Logout sends an empty payload and clears the stored access token.
        assertEquals("", toGame("OnLogout"));
        assertNull(Utils.getAccess_token());
    }

    @Test
    public void purchaseResultsReachTheGame() {
        server.addUser("ann", "ann@example.com", "secret1");
        // Stores a valid access token so the billing calls run with a session.
        Utils.setAccess_token(Register.fromJson(server.sessionJson("ann")).getData().getAuth().getAccess_token());
        game.billing("gem1", "s1", "p1", "x");
        // Play billing is not ready here, so the result carries success 0 and the
        // gg_purchase_not_ready text in the orderID field.
        assertEquals("{\"success\":0,\"sku\":\"gem1\",\"orderID\":\"" + game.getString(vn.pelsabex.sdk.R.string.gg_purchase_not_ready)
                + "\"}", waitToGame("OnGGBillingResult"));

        game.billingWeb("gem2", "s1", "p1", "x");
        // The payment page is started asynchronously, hence the wait for a started activity.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        ESWebActivity page = next(game, ESWebActivity.class);
        // Calls the page as the payment page's JavaScript would; the order id and amount come back
        // to the game as itemID and price.
        page.paymentResult("order-1", 20000);
        returnResult(game, page);
        assertEquals("{\"itemID\":\"order-1\",\"price\":20000}", toGame("OnWebBillingResult"));
    }

    @Test
    public void configCallsReachTheSdk() {
        game.setSDKConfig(7, "secret7");
        SDKConfig config = PelsaBexSDK.getInstance().getSdkConfig();
        assertEquals(7, config.getClientId());
        assertEquals("secret7", config.getClientSecret());

        game.setConfig("af8", 8, "secret8", "gg8");
        // Unlike setSDKConfig, setConfig is read back only after the main looper has run its
        // pending work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        config = PelsaBexSDK.getInstance().getSdkConfig();
        assertEquals(8, config.getClientId());
        assertEquals("gg8", config.getGgId());
        assertEquals("af8", config.getAppsflyerDevKey());

        // R here is the app's own R; hiding the floating view sets it to GONE.
        game.setEnableFloatingView(false);
        assertEquals(View.GONE, game.findViewById(R.id.floatingView).getVisibility());
    }
}
