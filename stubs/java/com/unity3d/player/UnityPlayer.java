// Stand-in for Unity's player class: the activity the game runs in and the message channel back to
// the game's objects. Each message is kept in `messages` and printed.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Every message sent, oldest first, each as {gameObject, method, message}.
     */
    public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
