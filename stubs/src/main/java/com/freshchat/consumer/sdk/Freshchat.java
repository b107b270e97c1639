// Stand-in for the Freshchat Android SDK (com.freshchat.consumer.sdk), with only the members this app calls.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

/**
 * A support-chat service with no network: it recognises its own push messages, and logs what it
 * is asked to do with them and with the user.
 */
public class Freshchat {
    private static final String TAG = "Freshchat";
    private static Freshchat instance;
    private final Context context;

    private Freshchat(Context context) {
        this.context = context;
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat(context.getApplicationContext());
        }
        return instance;
    }

    /** A Freshchat push names its sender in the data's "source" key. */
    public static boolean isFreshchatNotification(RemoteMessage remoteMessage) {
        return "freshchat_user".equals(remoteMessage.getData().get("source"));
    }

    public void handleFcmMessage(RemoteMessage remoteMessage) {
        Log.i(TAG, "handleFcmMessage: " + remoteMessage.getData());
    }

    public static void resetUser(Context context) {
        Log.i(TAG, "resetUser");
    }
}
