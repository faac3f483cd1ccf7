/*
 * Builds and posts system notifications that open MainActivity when tapped, either plain or with a
 * big picture downloaded from a URL, and can cancel them all. Both show methods convert title and
 * body from HTML, take icons from drawables looked up by name, and post each notification under an
 * id from NotificationID.getID(). Sound, vibration and lights use the defaults, and tapping
 * dismisses the notification.
 */
package com.renlalia.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.renlalia.crazydragon.MainActivity;
import com.renlalia.crazydragon.Resources;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationControler {

	private static final String TAG = NotificationControler.class.getSimpleName();
	/**
	 * Shared by both show methods, so all notifications point at the same PendingIntent slot.
	 */
	private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

	public static void showNotification(Context context, String title, String body, long when) {

		final Spanned Title = NotificationControler.fromHtml(title);
		final Spanned Body = NotificationControler.fromHtml(body);

		Intent intent = new Intent(context, MainActivity.class);
		// Same request code and same intent with FLAG_UPDATE_CURRENT means the existing
		// PendingIntent is reused and updated. The intent carries no extras, so every tap simply
		// opens MainActivity.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent, 
		PendingIntent.FLAG_UPDATE_CURRENT);
		final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);   
		Notification notif = new NotificationCompat.Builder(context.getApplicationContext())
		        .setContentIntent(contentIntent)
		        .setSmallIcon(NotificationControler.getIcon(context))
				.setLargeIcon(NotificationControler.getLargeIcon(context))
		        .setContentTitle(Title)
		        .setContentText(Body)
				.setSound(alarmSound)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setWhen(when)
                .setAutoCancel(true)
		        .build();
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each call asks NotificationID for an id, so a new id posts an extra notification, while
		// a repeated id replaces the one already shown.
		nm.notify(NotificationID.getID(), notif);
	}

	/**
	 * The download runs on the calling thread and blocks until it finishes or fails. If it fails,
	 * bigPicture stays null and the notification is still posted.
	 */
	public static void showNotification(Context context, String title, String body, String url, long when) {

		final Spanned Title = NotificationControler.fromHtml(title);
		final Spanned Body = NotificationControler.fromHtml(body);

		Bitmap bigPicture = null;
		if(url != null && !url.isEmpty())
			bigPicture = getBitmapFromURL(url);

		Intent intent = new Intent(context, MainActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent, 
		PendingIntent.FLAG_UPDATE_CURRENT);
		final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);   
		NotificationCompat.Builder notif = new NotificationCompat.Builder(context.getApplicationContext())
		        .setContentIntent(contentIntent)
				.setContentTitle(Title)
				.setContentText(Body)
				.setSmallIcon(NotificationControler.getIcon(context))
				.setLargeIcon(NotificationControler.getLargeIcon(context))
				.setSound(alarmSound)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setWhen(when)
                .setAutoCancel(true);

		// The style wraps the builder; in the expanded view it shows the title, the body as
		// summary text and the picture. Building the style builds the wrapped builder.
		NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle(notif);
		notiStyle
                .setBigContentTitle(Title)
                .setSummaryText(Body)
		        .bigPicture(bigPicture);

		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NotificationID.getID(), notiStyle.build());
	}


	public static void clearNotifications(Context context) {
		Log.v(TAG, "clearNotifications");
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted, including ones from either show method.
		nm.cancelAll();
	}
	
	/**
	 * The app_icon drawable is found by name through Resources.getDrawableResource and decoded
	 * into a Bitmap for the large icon.
	 */
	private static Bitmap getLargeIcon(Context context)
	{
		return BitmapFactory.decodeResource(context.getResources(), Resources.getDrawableResource(context, "app_icon"));
	}
	
	private static int getIcon(Context context)
	{
		// Returns a resource id, not a Bitmap, because the small icon is set by id.
		return Resources.getDrawableResource(context, "silhouette_icon");
	}

	/**
	 * Returns null on any IOException, or when the downloaded bytes do not decode as an image. The
	 * finally block disconnects the connection on both success and failure.
	 */
	private static Bitmap getBitmapFromURL(String strURL) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(strURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return bitmap;
	}

	// html supports
	private static Spanned fromHtml(String source) {
		// Tags in the title or body, for example <b>, become styled spans, and the spans are what
		// the builder displays.
		return Html.fromHtml(source);
	}
}
