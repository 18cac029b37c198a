package com.sollaren.mcomet;

import android.content.Context;
import android.content.Intent;

/**
 * The app-context variants need MainApp.onCreate to have run first.
 */
public class BroadcastSender {
    /**
     * Sends a broadcast intent.
     */
    public static void sendBroadcast(Context context, Intent broadcastIntent) {
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast for the given action.
     */
    public static void sendActionBroadcast(Context context, String broadcastActionName) {
        // The intent carries only an action, so it is implicit. Since Android 8, most
        // manifest-declared receivers no longer get implicit broadcasts, only runtime-registered
        // ones.
        sendBroadcast(context, new Intent(broadcastActionName));
    }

    /**
     * Sends a broadcast intent using the app context
     */
    public static void sendAppBroadcast(Intent broadcastIntent) {
        sendBroadcast(MainApp.getAppContext(), broadcastIntent);
    }

    /**
     * Sends a broadcast for the given action using the app context
     */
    public static void sendAppActionBroadcast(String broadcastActionName) {
        sendActionBroadcast(MainApp.getAppContext(), broadcastActionName);
    }
}
