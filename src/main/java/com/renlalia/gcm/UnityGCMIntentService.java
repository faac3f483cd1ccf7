/*
 * Receives the push service's callbacks and forwards each one by name to Util.sendMessage:
 * registration ids, error ids, the deleted-message count, and every incoming message as JSON. When
 * Util.notificationsEnabled is set, an incoming message also raises a notification first, with or
 * without a url.
 */
package com.renlalia.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.renlalia.crazydragon.Resources;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityGCMIntentService extends GCMBaseIntentService {

    private static final String TAG = UnityGCMIntentService.class.getSimpleName();

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.v(TAG, "onRegistered");
        // The registration id goes on as the message's text.
        Util.sendMessage("OnRegistered", registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.v(TAG, "onUnregistered");
        Util.sendMessage("OnUnregistered", registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.v(TAG, "onMessage");
        String contentTitle = intent.getStringExtra("content_title");
        String contentText = intent.getStringExtra("content_text");
        String ticker = intent.getStringExtra("ticker");
        String url = intent.getStringExtra("url");
        // When the message has no title, the app's name is used instead, looked up by its resource
        // name.
        if (TextUtils.isEmpty(contentTitle)) {
            contentTitle = context.getString(Resources.getStringResource(context, "app_name"));
        }

        if (Util.notificationsEnabled) {
            // A url in the message selects the overload that takes it.
            if (TextUtils.isEmpty(url))
                UnityGCMNotificationManager.showNotification(context, contentTitle, contentText, ticker);
            else
                UnityGCMNotificationManager.showNotification(context, contentTitle, contentText, ticker, url);
        }

        JSONObject message = new JSONObject();
        Bundle extras = intent.getExtras();
        try {
            // Each extra is wrapped into a JSON value under its own key; a JSONException ends the
            // loop, and the keys put so far are still sent.
            for (String key : extras.keySet())
                message.put(key, JSONObject.wrap(extras.get(key)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.sendMessage("OnMessage", message.toString());
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.v(TAG, "onDeletedMessages");
        Util.sendMessage("OnDeletedMessages", String.valueOf(total));
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.v(TAG, "onError");
        Util.sendMessage("OnError", errorId);
    }
}
