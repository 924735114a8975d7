/*
 * Posts and cancels status-bar notifications that open the host app's launcher activity, and
 * splits a message into a short title and the remaining body. sendNotification reads the icon and
 * channel id from M2MSvcConfig and builds a signed launch intent carrying the title and message.
 * It picks a channel-aware builder on Android O and later, and posts under requestId, the id
 * dismissNotification later cancels. getTitle and getMessage work as a pair: the title is a prefix
 * of the message and the body is what follows it.
 */
package com.nortafen.m2m.internal.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.log.Log;

public class UiUtil {
    private static final int MAX_TITLE_CHARS = 30;
    /**
     * Raw resource id of the sound for non-silent notifications, set from outside this class and
     * put into an android.resource URI as is.
     */
    public static int soundResId;

    private UiUtil() { }

    @SuppressLint("InlinedApi")
    public static void sendNotification(Context context, final int requestId, String title, String message, boolean silent)
    throws ClassNotFoundException {
        Context applicationCtx = context.getApplicationContext();

        final int notificationLogoResId = M2MSvcConfig.instance(applicationCtx).getNotificationDrawableId();

        M2MSvcConfig config = M2MSvcConfig.instance(context);

        final String applicationPackage = applicationCtx.getPackageName();
        // Resolves the class name of the host app's launcher activity; getLaunchIntentForPackage
        // returns null when there is none, so the host app needs one.
        final String configuredLaunchPackage = applicationCtx.getPackageManager().getLaunchIntentForPackage(applicationPackage)
                                           .getComponent().getClassName();

        // Class.forName is the source of the declared ClassNotFoundException.
        final Intent launchIntent = new Intent(applicationCtx, Class.forName(configuredLaunchPackage));
        launchIntent.setPackage(applicationPackage);

        launchIntent.putExtra("id", requestId);
        launchIntent.putExtra("m2m_entry", true);
        launchIntent.putExtra("message", message);
        launchIntent.putExtra("title", title);


        M2MServiceUtil.addIntentSignature(context,launchIntent);

        // requestId is both the PendingIntent request code and the notification id, so posting the
        // same id again replaces the earlier notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(applicationCtx, requestId, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        String channelId = config.getNotificationChannelId();
        
        // A missing channel on an O-or-later target only logs a warning; the notification is still
        // built below.
        if (channelId == null && context.getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.O) {
            Log.PUB_INFO.w("WARN", "M2MBeaconMonitor.setNotificationChannelId() must be called when targeting " +
                                                 "Android O and greater, in order to receive notifications on Android O devices");
        }

        NotificationCompat.Builder notificationBuilder;

        // The channel constructor is used only when both the device and the app's target are O or
        // later; without a configured id the placeholder channel id is passed.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(applicationCtx, (channelId != null ? channelId : "m2m_channel_id_notset"));
        } else {
            notificationBuilder = new NotificationCompat.Builder(applicationCtx);
        }


        notificationBuilder.setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(notificationLogoResId)
                .setContentText(message);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);

        notificationBuilder.setStyle(style);
        // A silent notification gets default lights only. Otherwise the custom soundResId is played
        // with default lights and vibration.
        if(silent) {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        } else {
            notificationBuilder.setSound(Uri.parse("android.resource://" + applicationPackage + "/" + soundResId));
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        }
        notificationBuilder.setAutoCancel(true);

        Notification notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) applicationCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestId, notification);
    }


    /**
     * notificationId must be the requestId given to sendNotification.
     */
    public static void dismissNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static String getTitle(String message) {
        String o = "";
        if(message == null)
        {
            return o;
        }
        if(message.length() <= MAX_TITLE_CHARS)
        {
            return message;
        }
        // Messages over 30 characters are cut at the first comma, period or exclamation mark;
        // string[0] is the text before it.
        String []string = message.split("[,!.]");
        if(string[0].length() > MAX_TITLE_CHARS)
        {
            // First part too long: keep the first 30 characters and cut back to before the last
            // space if any, so a 40-letter word without spaces gives its first 30 letters.
            String title = message.substring(0, MAX_TITLE_CHARS);
            int len = title.lastIndexOf(" ");
            if(len == -1)
            {
                return title;
            }
            else {
                return title.substring(0, len).toString();
            }
        }
        else if( message.length() > string[0].length())
        {
            // Keeps the delimiter after the first part, e.g. "Big sale today! Visit our store now"
            // gives "Big sale today!" (15 characters).
            return message.substring(0, string[0].length() + 1);
        }
        return o;
    }

    public static String getMessage( String message, String title)
    {
        String o;
        // Drops the first title.length() characters, taking the title as a prefix such as getTitle
        // returns; title must not be null, and a null message or a title longer than the message
        // gives an empty string. With the example above the body is " Visit our store now",
        // leading space kept.
        if(message == null || title.length() > message.length()) {
            o = "";
        }
        else {
            o = message.substring(title.length(), message.length());
        }
        return o;
    }

    // Intentionally does nothing.
    public static void toast(Context context, String message) {
    }
}
