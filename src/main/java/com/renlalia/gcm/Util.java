/*
 * Sends string messages from Java to the Unity GameObject named GCMReceiver, invoking the given
 * method on it.
 */
package com.renlalia.gcm;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class Util {

    private static final String RECEIVER_NAME = "GCMReceiver";

    public static boolean notificationsEnabled = true;

    public static void sendMessage(String method, String message) {
        try {
            // Null or empty messages are sent as ""; any exception is printed and swallowed, so
            // callers never see a failure.
            if (TextUtils.isEmpty(message)) {
                UnityPlayer.UnitySendMessage(RECEIVER_NAME, method, "");
            } else {
                UnityPlayer.UnitySendMessage(RECEIVER_NAME, method, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
