/*
 * Stand-in for the Unity engine's player view. The engine is not rebuilt here: this is a plain
 * FrameLayout whose first child is a SurfaceView, and UnitySendMessage records and logs each
 * message so that a run can read what the game would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    /**
     * Every message sent to the game, as {object, method, message}.
     */
    public static final List<String[]> messages = new ArrayList<>();

    private final List<InputEvent> events = new ArrayList<>();
    private boolean running;

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }

    public boolean injectEvent(InputEvent event) {
        events.add(event);
        return true;
    }

    public List<InputEvent> getInjectedEvents() {
        return events;
    }

    public boolean isRunning() {
        return running;
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public void quit() {
        running = false;
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration configuration) {
        Log.i(TAG, "configurationChanged " + configuration);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }
}
