/*
 * Builds and posts app notifications that open MainActivity when tapped, and clears them. Both
 * showNotification variants color the whole title red, use the app icon as the large image and a
 * silhouette icon as the small one, play the default notification sound and cancel themselves on
 * tap; the second also downloads an image from a URL and shows it in a big-picture layout. Icons
 * are looked up by name through Resources.getDrawableResource.
 */
package com.renlalia.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.renlalia.crazydragon.MainActivity;
import com.renlalia.crazydragon.Resources;
import com.renlalia.message.NotificationID;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnityGCMNotificationManager {

    private static final String TAG = UnityGCMNotificationManager.class.getSimpleName();
    /**
     * Fixed request code: with FLAG_UPDATE_CURRENT and the same MainActivity intent, every
     * notification shares one PendingIntent, which is updated rather than duplicated.
     */
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

    public static void showNotification(final Context context, final String contentTitle, final String contentText,
                                        final String ticker) {
        Log.v(TAG, "showNotification");
        SpannableString title = new SpannableString(contentTitle);
        // contentTitle must be non-null; a title "Sale" gets a red span from index 0 to 4,
        // covering all of it.
        title.setSpan(new ForegroundColorSpan(Color.RED), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Bitmap res = BitmapFactory.decodeResource(context.getResources(),
                Resources.getDrawableResource(context,"app_icon"));
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notif = new NotificationCompat.Builder(context.getApplicationContext())
                .setContentIntent(contentIntent).setSmallIcon(getNotificationIcon(context)).setLargeIcon(res)
                .setContentTitle(title).setContentText(contentText).setTicker(ticker).setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true).build();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the id NotificationID.getID() returns; a repeated id replaces the
        // notification already shown with it.
        nm.notify(NotificationID.getID(), notif);
            }

    public static void showNotification(final Context context, final String contentTitle, final String contentText,
                                        final String ticker, final String url) {
        Log.v(TAG, "showNotification");
        SpannableString title = new SpannableString(contentTitle);
        title.setSpan(new ForegroundColorSpan(Color.RED), 0, contentTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Bitmap res = BitmapFactory.decodeResource(context.getResources(),
                Resources.getDrawableResource(context, "app_icon"));
        Bitmap picture = null;
        // A null or empty URL skips the download, leaving picture null; the download runs on the
        // calling thread, and Android rejects network access on the main thread, so call this from
        // a background thread when a URL is given.
        if (url != null && !url.isEmpty()) {
            picture = getBitmapFromURL(url);
        }
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, REQUEST_CODE_UNITY_ACTIVITY, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Platform builder rather than NotificationCompat here; contentText appears only as the
        // big-picture summary text, not via setContentText.
        Notification notif = new Notification.Builder(context.getApplicationContext()).setContentIntent(contentIntent)
                .setContentTitle(title).setSmallIcon(getNotificationIcon(context)).setLargeIcon(res).setSound(defaultSoundUri).setDefaults(Notification.DEFAULT_ALL).setTicker(ticker).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setStyle(new Notification.BigPictureStyle().bigPicture(picture)
                        .setSummaryText(contentText)).build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NotificationID.getID(), notif);
    }

    public static void clearAllNotifications() {
        Log.v(TAG, "clearAllNotifications");
        // Needs a live Unity activity for the context; cancelAll removes every notification this
        // app has posted, from either overload.
        Context context = UnityPlayer.currentActivity;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    private static int getNotificationIcon(Context context) {
        return Resources.getDrawableResource(context,"silhouette_icon");
    }

    /**
     * Returns null if the URL is malformed, the request fails with an IOException, or the response
     * is not a decodable image.
     */
    private static Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is released on success and failure alike.
            if (connection != null)
                connection.disconnect();
        }
        return myBitmap;
    }
}
