/*
 * Turns incoming Firebase message intents into local notifications. zzm reads title, body, image
 * url and send time from the extras, fills in defaults, and shows a picture notification when a
 * url is present.
 */
package com.renlalia.message;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renlalia.crazydragon.Resources;

public class MessageService extends FirebaseMessagingService {

	private static final String TAG = MessageService.class.getSimpleName();

	@Override
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public void zzm(Intent intent) {
		String title = intent.getStringExtra("gcm.notification.title");
		String body = intent.getStringExtra("gcm.notification.body");
		String url = intent.getStringExtra("url");
		// When the send time extra is absent, 0 is used as the notification time.
		long when = intent.getLongExtra("google.sent_time", 0);

		// A missing title falls back to the app_name string resource; a missing body uses fixed
		// placeholder text.
		if (title == null || title.isEmpty()) {
			title = getResources().getString(Resources.getStringResource(this, "app_name"));
		}

		if (body == null || body.isEmpty()) {
			body = "missing notification body!";
		}

		if (url != null && !url.isEmpty())
			NotificationControler.showNotification(this, title, body, url, when);
		else
			NotificationControler.showNotification(this, title, body, when);
	}

}
