package com.pribevan.mars.core;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.pribevan.sgc.customunityplayer.MainActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The Mars platform's link to the game: the game's activity and the messages sent to the game.
 * Messages reach the game the way MainActivity's do, through UnityPlayer.UnitySendMessage, as JSON
 * of their id and parameters.
 */
public class MarsMain {
    static final String UNITY_OBJECT = "PelsaBexListener";
    static final String EXTEND_MESSAGE_METHOD = "OnExtendMessage";
    private static final MarsMain instance = new MarsMain();

    static class Message {
        String id;
        String[] params;

        Message(String id, String[] params) {
            this.id = id;
            this.params = params;
        }
    }

    public static MarsMain Instance() {
        return instance;
    }

    public Activity GetActivity() {
        return MainActivity.currentActivity;
    }

    public Context GetContext() {
        return GetActivity();
    }

    /**
     * Calls the game's method msgName with the message type and its parameters.
     */
    public void SendMessage(String msgType, String msgName, String[] params) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, msgName, new Gson().toJson(new Message(msgType, params)));
    }

    public void SendExtendMessage(String msgId, String[] params) {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, EXTEND_MESSAGE_METHOD, new Gson().toJson(new Message(msgId, params)));
    }
}
