/*
 * Checks MainActivity after start: unity_frame's first child is a running player holding a
 * SurfaceView, the floating button is a FloatingView, the SDK holds the activity as its context
 * and the game has received OnViewClose.
 */
package com.pribevan.sgc.customunityplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import vn.pelsabex.sdk.AppTestCase;
import vn.pelsabex.sdk.PelsaBexSDK;
import vn.pelsabex.sdk.customviews.FloatingView;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsTheGameAndStartsTheSdk() {
        FrameLayout frame = game.findViewById(R.id.unity_frame);
        UnityPlayer player = (UnityPlayer) frame.getChildAt(0);
        assertTrue(player.getChildAt(0) instanceof SurfaceView);
        assertTrue(player.isRunning());
        assertTrue(game.findViewById(R.id.floatingView) instanceof FloatingView);
        assertSame(game, PelsaBexSDK.getInstance().getContext());
        assertEquals("", toGame("OnViewClose"));

        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        game.onTouchEvent(touch);
        // The player records injected events; the same MotionEvent object arrives, so touches on
        // the activity are passed straight through.
        assertSame(touch, player.getInjectedEvents().get(0));
    }
}
