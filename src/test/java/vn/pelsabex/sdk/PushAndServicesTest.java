/*
 * Tests the SDK parts that run outside the account screens: the push token and messages, analytics
 * events, the start-up ping, dynamic links and the notification permission. `signIn` stores a
 * session straight through `Utils`, as a finished login leaves it, without opening any screen.
 * Where a test needs to see the callbacks the SDK makes, it installs a proxy `PelsaBexCallback`
 * that records each method name with its arguments. Analytics are checked through Robolectric's
 * log: the Facebook SDK writes app events under its own tag while debug logging is on.
 */
package vn.pelsabex.sdk;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.firebase.messaging.RemoteMessage;
import com.pribevan.sgc.esgamebridge.Bridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.pelsabex.sdk.login.ESWebActivity;
import vn.pelsabex.sdk.messaging.FirebaseMesagingHelper;
import vn.pelsabex.sdk.messaging.PelsaBexFirebaseMessaging;
import vn.pelsabex.sdk.model.Register;
import vn.pelsabex.sdk.util.SharePreferencesManager;
import vn.pelsabex.sdk.util.Utils;

/** Push, analytics, ping, dynamic links, notification permission. */
public class PushAndServicesTest extends AppTestCase {

    /** Stores a session of a new account "ann", as a login leaves it; returns its id. */
    private static int signIn() {
        // Creates the account on the server and parses the same session JSON a login screen would
        // return.
        int id = server.addUser("ann", "ann@example.com", "secret1");
        Register r = Register.fromJson(server.sessionJson("ann"));
        Utils.setAccess_token(r.getData().getAuth().getAccess_token());
        Utils.setRefresh_token(r.getData().getAuth().getRefresh_token());
        // Stores the token, refresh token and user the way the SDK reads them, and returns the
        // server id that the "uid" push messages below are compared with.
        Utils.setUser(r);
        return id;
    }

    private static boolean logged(String tag, String text) {
        // True if any log line under the tag contains the text.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void pushTokenAndPasswordChangeReachStorageServerAndGame() {
        int id = signIn();
        List<String> calls = new ArrayList<>();
        PelsaBexSDK.init(game, (PelsaBexCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PelsaBexCallback.class}, (p, m, a) -> calls.add(m.getName() + Arrays.toString(a))));
        PelsaBexSDK.getInstance().onDestroy(); // the game's activity closed; the push service runs on
        // The service is started on its own, after the SDK was destroyed, yet still reaches the
        // callback given to `init`.
        PelsaBexFirebaseMessaging service = Robolectric.setupService(PelsaBexFirebaseMessaging.class);
        // A new token is stored in preferences, sent to the server for the signed-in account, and
        // passed to the game, in that order of checks.
        service.onNewToken("tok1");
        assertEquals("tok1", SharePreferencesManager.getInstance().getValue("firebase_token"));
        waitFor(() -> "tok1".equals(server.deviceTokenOf("ann")));
        assertEquals("[onFireBaseTokenChange[tok1]]", calls.toString());

        service.onMessageReceived(new RemoteMessage.Builder("x").addData("title", "News").build());
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("uid", String.valueOf(id + 1)).build());
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("uid", String.valueOf(id)).build());
        // Only a "uid" equal to the signed-in id raises `onNotifyChangePassword`. With id 1, a
        // message with no uid and one with uid "2" raise nothing, while uid "1" is reported.
        assertEquals("[onFireBaseTokenChange[tok1], onNotifyChangePassword[" + id + "]]", calls.toString());
    }

    @Test
    public void loginAndRegisterEventsReachTheAnalyticsLibraries() {
        signIn();
        FacebookSdk.setIsDebugEnabled(true);
        // Debug mode with `APP_EVENTS` makes the Facebook SDK log each event under
        // "FacebookSDK.AppEvents". It is turned off at the end because the setting is held by the
        // class and outlasts the test.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // With a session already stored, login reports success to the game without opening a
        // screen.
        game.login();
        waitToGame("OnLoginSuccess");
        PelsaBexSDK.getInstance().trackRegister(Utils.getUser());
        // Waiting for the registration event first means the earlier login event has had time to
        // be logged too.
        waitFor(() -> logged("FacebookSDK.AppEvents", "\"fb_mobile_complete_registration\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"Login\""));
        assertTrue(logged("test ", "provider=app"));
        FacebookSdk.setIsDebugEnabled(false);
    }

    @Test
    public void webPurchaseEventReachesTheAnalyticsLibraries() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        Intent paid = new Intent().putExtra(ESWebActivity.ITEM_ID, "gem1").putExtra(ESWebActivity.PRICE, 5000);
        // The web purchase result is fed straight to `onActivityResult` with its item id and
        // price. That becomes a purchase event with content id "gem1" and a value of 5000.
        PelsaBexSDK.getInstance().onActivityResult(PelsaBexSDK.REQUEST_WEB_PURCHASE, PelsaBexSDK.RESULT_WEB_PURCHASE, paid);
        waitFor(() -> logged("FacebookSDK.AppEvents", "\"fb_mobile_purchase\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"fb_content_id\":\"gem1\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"_valueToSum\":5000"));
        FacebookSdk.setIsDebugEnabled(false);
    }

    @Test
    public void sdkStartPingsTheServerWithTheToken() {
        signIn();
        PelsaBexSDK.getInstance().onDestroy();
        PelsaBexSDK.init(game, game);
        // Starting the SDK again with a stored session pings the server exactly once for that
        // account.
        waitFor(() -> server.pingCount("ann") == 1);
    }

    @Test
    public void newIntentLogsTheDynamicLink() {
        // Start-up logs a line with this prefix, so waiting for it first means the later line is
        // the one from `onNewIntent`.
        waitFor(() -> logged("PelsaBexSDK", "dynamic link: "));
        Intent link = new Intent();
        // The link data is put under the intent extra key that Firebase dynamic links reads.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, "https://game.example/gift", 0, 0, null, null),
                link, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        // `onNewIntent` is protected, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(game, "onNewIntent", ClassParameter.from(Intent.class, link));
        waitFor(() -> logged("PelsaBexSDK", "dynamic link: https://game.example/gift"));
    }

    @Test
    public void notificationPermissionIsAskedUntilGranted() {
        Bridge bridge = start(Robolectric.buildActivity(Bridge.class));
        // Starting `Bridge` asks for `POST_NOTIFICATIONS` alone.
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, shadowOf(bridge).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // Once the permission is granted, the check returns true for a new `Bridge` that was only
        // built, not set up.
        assertTrue(FirebaseMesagingHelper.askNotificationPermission(Robolectric.buildActivity(Bridge.class).get()));
    }
}
