/*
 * Tests PlayGameServicePlatform with static switches on PlayGames and GamesPromotions choosing the
 * sign-in, server-access and promotion outcomes, and reads what was sent to the game from the
 * UnityPlayer message list. That static state outlives each test, so the @After hook resets it.
 */
package com.pribevan.mars.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.promotion.GamesPromotions;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.pelsabex.sdk.AppTestCase;

/** Play Games sync, promotions and message routing for the game. */
public class PlayGamesTest extends AppTestCase {

    @After
    public void resetPlayGames() {
        // Clears every switch and the platform's statics so one test's outcome does not leak into
        // the next.
        PlayGames.reset();
        GamesPromotions.promotionIntent = null;
        PlayGameServicePlatform._isSupported = false;
        PlayGameServicePlatform.Callback = null;
    }

    /**
     * Clears earlier messages so waitToGame sees only this sync's result; InitPGSSdk runs before
     * SyncPGSData.
     */
    private static String sync() {
        UnityPlayer.messages.clear();
        PlayGameServicePlatform.InitPGSSdk();
        PlayGameServicePlatform.SyncPGSData();
        return waitToGame("OnSyncPGSDataResult");
    }

    @Test
    public void syncSendsTheTokenOrWhyThereIsNone() {
        // Traced outcomes: success sends "0" with the server auth code, declined sign-in sends
        // "1", failed server-side access sends "2"; PlayGames is reset before each switch is set.
        assertEquals("{\"id\":\"1\",\"params\":[\"0\",\"code-for-dev-server-client-id\"]}", sync());
        PlayGames.reset();
        PlayGames.declineSignIn = true;
        assertEquals("{\"id\":\"1\",\"params\":[\"1\"]}", sync());
        PlayGames.reset();
        PlayGames.failServerSideAccess = true;
        assertEquals("{\"id\":\"1\",\"params\":[\"2\"]}", sync());
    }

    @Test
    public void promotionSupportIsReportedAndShown() {
        PlayGameServicePlatform.CheckGamesPromotionSupport();
        // Gives pending work a pass before asserting that no OnExtendMessage was sent and support
        // stays false.
        waitFor(() -> true);
        assertNull(toGame("OnExtendMessage"));
        assertFalse(PlayGameServicePlatform.IsSupported());

        // With a promotion intent present, the check sends id 104 with param "2" and IsSupported
        // turns true.
        GamesPromotions.promotionIntent = PendingIntent.getActivity(game, 0, new Intent("promotion"), PendingIntent.FLAG_IMMUTABLE);
        PlayGameServicePlatform.CheckGamesPromotionSupport();
        assertEquals("{\"id\":\"104\",\"params\":[\"2\"]}", waitToGame("OnExtendMessage"));
        assertTrue(PlayGameServicePlatform.IsSupported());

        PlayGameServicePlatform.ShowGamesPromotions();
        // The promotion is launched through an IntentSender, so the test waits for the activity's
        // last intent-sender request and compares it with the promotion's sender.
        waitFor(() -> shadowOf(game).getLastIntentSenderRequest() != null);
        assertEquals(GamesPromotions.promotionIntent.getIntentSender(), shadowOf(game).getLastIntentSenderRequest().intentSender);
    }

    @Test
    public void gameMessagesRouteToTheCallback() {
        List<String> events = new ArrayList<>();
        // Records which handler each passed message reaches, with its params.
        PlayGameServicePlatform.Callback = new PlayGameServicePlatform.MessageProcess() {
            public void doEventSupportPGS(String[] params) {
                events.add("pgs" + Arrays.toString(params));
            }

            public void doEventSupportGamePromotion(String[] params) {
                events.add("promotion" + Arrays.toString(params));
            }
        };
        PlayGameServicePlatform.Instance();
        ExtendedPlatform.PGSPassMessage.DoPass("1", new String[]{"a"});
        ExtendedPlatform.PGSPassMessage.DoPass("2", new String[]{"b"});
        // Id "1" reaches doEventSupportPGS and "2" reaches doEventSupportGamePromotion; "3"
        // reaches neither, as the two-entry list shows.
        ExtendedPlatform.PGSPassMessage.DoPass("3", new String[]{"c"});
        assertEquals("[pgs[a], promotion[b]]", events.toString());
    }
}
