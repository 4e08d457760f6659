/*
 * Tests MainActivity's Google Play and web purchase paths against the in-memory test server, after
 * a login made through the account screen. For Play, the flow is: `signIn` ends the login screen
 * with a server session, then `buy` calls `game.billing`. With no Play connection, that call
 * reports "not ready" while leaving the SDK listening for updates. `pay` then feeds what Play
 * would report into `GoogleBilling`. Game messages are cleared before each step, so `assertResult`
 * waits for the new `OnGGBillingResult` rather than reading an old one. The web path opens
 * `ESWebActivity`, has the page report a payment through its script interface, and hands the
 * result back to the game.
 */
package vn.pelsabex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.pribevan.sgc.customunityplayer.MainActivity;
import com.pribevan.sgc.customunityplayer.MainActivity.GGBillingResultData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import vn.pelsabex.sdk.login.ESMainActivity;
import vn.pelsabex.sdk.login.ESWebActivity;
import vn.pelsabex.sdk.login.WebAppInterface;
import vn.pelsabex.sdk.manager.BillingManager;
import vn.pelsabex.sdk.model.PaymentWaitingCache;
import vn.pelsabex.sdk.util.GoogleBilling;
import vn.pelsabex.sdk.util.Utils;

/** Google Play purchase with its resend queue, web purchase, gift-code form. */
public class PurchaseTest extends AppTestCase {

    /**
     * Builds the purchase JSON Play would return. The purchase token is "t" plus the order id, so
     * "GPA.9" gets "tGPA.9", the same token the cached purchase below is built with.
     */
    private static String json(String orderId) {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"gem1\",\"purchaseToken\":\"t" + orderId
                + "\",\"purchaseState\":0}";
    }

    private void signIn() {
        server.addUser("ann", "ann@example.com", "secret1");
        game.login();
        // The login screen may be started only after posted work runs, so the looper is run until
        // a start is queued.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity screen = next(game, ESMainActivity.class);
        // The screen ends as a successful login does: result code `RESULT_LOGIN` with the server's
        // session JSON in "data_user".
        screen.setResult(PelsaBexSDK.RESULT_LOGIN, new Intent().putExtra("data_user", server.sessionJson("ann")));
        screen.finish();
        returnResult(game, screen);
        // Waiting for `OnLoginSuccess` makes every later purchase run with the session already
        // stored.
        waitToGame("OnLoginSuccess");
    }

    /** The game's purchase call; the offline billing library fails it, which sets the SDK's listener. */
    private void buy(String sku) {
        // Without this clear, `waitToGame` could return a billing result left by an earlier step.
        UnityPlayer.messages.clear();
        game.billing(sku, "s1", "p1", "extra");
        // A failed purchase reports success 0 and carries its message in the `orderID` field.
        assertResult(0, sku, game.getString(R.string.gg_purchase_not_ready));
    }

    /** What Google Play would report after the billing flow. */
    private static void pay(int code, String orderId) throws Exception {
        UnityPlayer.messages.clear();
        // A null order id sends a null purchase list, as Play does for a cancelled or failed flow.
        GoogleBilling.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(),
                orderId == null ? null : Collections.singletonList(new Purchase(json(orderId), "sig")));
    }

    private static void assertResult(int success, String sku, String orderIdOrMessage) {
        // `waitToGame` returns the newest `OnGGBillingResult` message, so only the result of the
        // latest step is checked.
        GGBillingResultData r = new Gson().fromJson(waitToGame("OnGGBillingResult"), GGBillingResultData.class);
        assertEquals(success, r.success);
        assertEquals(sku, r.sku);
        assertEquals(orderIdOrMessage, r.orderID);
    }

    @Test
    public void paidPurchaseIsVerifiedAndReachesTheGame() throws Exception {
        signIn();
        buy("gem1");
        pay(BillingResponseCode.OK, "GPA.1");
        assertResult(1, "gem1", "GPA.1");
        assertTrue(server.isVerified("GPA.1"));
        // An empty cache shows the verified purchase was not left queued for a resend.
        assertTrue(BillingManager.getCaches().isEmpty());
    }

    @Test
    public void billingLibraryFailuresReachTheGame() throws Exception {
        signIn();
        buy("gem1");
        pay(BillingResponseCode.USER_CANCELED, null);
        // A cancel reaches the game as a failure with no message.
        assertResult(0, "gem1", null);
        pay(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        // An already-owned item is reported with the `user_already_owner_item` text.
        assertResult(0, "gem1", game.getString(R.string.user_already_owner_item));
    }

    @Test
    public void serverBlocksRefusesReplaysAndRefreshesExpiredTokens() throws Exception {
        signIn();
        server.setBlocked("gem2", "Not for sale today");
        UnityPlayer.messages.clear();
        game.billing("gem2", "s1", "p1", "extra");
        // A product the server blocks is refused before any Play flow. The server's message is
        // shown in a popup and also sent to the game.
        assertEquals("Not for sale today", popUpText());
        assertResult(0, "gem2", "Not for sale today");

        buy("gem1");
        // With the account's tokens expired, verification must refresh the token and still
        // succeed.
        server.expireTokens("ann");
        pay(BillingResponseCode.OK, "GPA.2");
        assertResult(1, "gem1", "GPA.2");
        assertTrue(server.isVerified("GPA.2"));

        // Sending the same order again gets the server's refusal as a failure. The cache stays
        // empty, so a refused order is not queued for a resend.
        pay(BillingResponseCode.OK, "GPA.2");
        assertResult(0, "gem1", "This order was already verified");
        assertTrue(BillingManager.getCaches().isEmpty());
    }

    @Test
    public void cachedPurchaseIsResentAtStartWithARefreshedToken() {
        signIn();
        // The queued purchase carries the current access token, which is then expired, so the
        // resend at the next start has to refresh it.
        BillingManager.addPaymentCache(new PaymentWaitingCache(Utils.getAccess_token(), "gem1", "tGPA.9", json("GPA.9"),
                "sig", "s1", "GPA.9", "p1", "extra"));
        server.expireTokens("ann");
        // The game closes with the purchase unverified and starts again.
        PelsaBexSDK.getInstance().onDestroy();
        start(Robolectric.buildActivity(MainActivity.class));
        waitFor(() -> server.isVerified("GPA.9") && BillingManager.getCaches().isEmpty());
    }

    @Test
    public void webPurchasePageReportsThePaymentToTheGame() {
        signIn();
        server.setBlocked("pack2", "Web sales are closed");
        game.billingWeb("pack2", "s1", "p1", "extra");
        assertEquals("Web sales are closed", popUpText());
        // A blocked web product opens no purchase page.
        assertNull(shadowOf(game).peekNextStartedActivity());

        // The price set here is the amount the page later reports, so the game's result can be
        // checked against 25000.
        server.setPrice("pack1", 25000);
        game.billingWeb("pack1", "s1", "p1", "extra");
        ESWebActivity page = openPage();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "web/pay/"));
        // The page URL ends in the order id, for example ".../web/pay/42" gives "42".
        String orderId = url.substring(url.lastIndexOf('/') + 1);
        WebAppInterface payment = (WebAppInterface) shadowOf((WebView) page.findViewById(R.id.webView))
                .getJavascriptInterface("payment");
        payment.paymentResult(orderId, 25000);
        // The report finishes the page; `returnResult` then hands its result to the game, which
        // sends `WebBillingResultData` with the same order id and amount.
        waitFor(page::isFinishing);
        returnResult(game, page);
        assertEquals(new Gson().toJson(new MainActivity.WebBillingResultData(orderId, 25000)),
                waitToGame("OnWebBillingResult"));

        UnityPlayer.messages.clear();
        game.billingWeb("pack1", "s1", "p1", "extra");
        page = openPage();
        click(page.getWindow().getDecorView(), R.id.btnClose);
        returnResult(game, page);
        // Closing the page with its button sends no web billing result.
        assertNull(toGame("OnWebBillingResult"));
    }

    private ESWebActivity openPage() {
        // `billingWeb` starts the page only after the server answers, so the looper is run until a
        // start is queued.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return next(game, ESWebActivity.class);
    }

    @Test
    public void giftFormShowsTheServerPage() {
        signIn();
        game.openGiftForm("p1", "s1");
        // The gift form is a dialog fragment tagged "DialogLoadWebView". Its web view loads the
        // server's gift page with the player and server ids as query parameters.
        waitFor(() -> game.getFragmentManager().findFragmentByTag("DialogLoadWebView") != null
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(server.url() + "web/giftcode?player_id=p1&server_id=s1",
                shadowOf((WebView) dialog.findViewById(R.id.wvEvent)).getLastLoadedUrl());
    }
}
