package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer, not Unity itself: it only has the members the bridge calls.
 * Each UnitySendMessage call is printed and kept in {@link #messages}, so the example and the
 * tests can read what a Unity game would receive. Compiled beside the SDK, left out of its jar.
 */
public class UnityPlayer {
    /** The Activity the game runs in; a Unity game hands it to the bridge as the context. */
    public static Activity currentActivity;

    /** Every message sent, as "gameObject.method json", in order. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
