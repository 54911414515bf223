/*
 * Builds a Notification, looking up its icon and strings by resource name at runtime. When both
 * the app's target SDK and the device are at API 26 or higher, it creates a low-importance channel
 * with id "Service" and builds a notification with a formatted subtext and a content text. On API
 * 16 to 25 it builds one with only the small icon. Failures and older devices fall back to an
 * empty Notification. On API 16 and above the priority is then set to minimum.
 */
package com.galtenor.kxqp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {

    public static Notification buildNotification(Context context) {
        Notification notification = null;
        try {
            // getIdentifier returns 0 for a missing name. getString(0) then throws, which leads to
            // the catch and the empty-notification fallback.
            int notifyId = context.getResources().getIdentifier(
                    "default_notification_icon", "drawable",
                    context.getPackageName());

            if (context.getApplicationInfo().targetSdkVersion >= 26 && Build.VERSION.SDK_INT >= 26) {
                int nameId = context.getResources().getIdentifier("app_name", "string",
                        context.getPackageName());
                int descriptionId = context.getResources().getIdentifier(
                        "note_background_running", "string", context.getPackageName());
                int titleId = context.getResources().getIdentifier(
                        "app_running", "string", context.getPackageName());
                NotificationChannel notificationChannel = new NotificationChannel("Service",
                        context.getResources().getString(nameId),
                        NotificationManager.IMPORTANCE_LOW);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel whose id already exists does not fail, so repeated calls
                // reuse the "Service" channel.
                mNotificationManager.createNotificationChannel(notificationChannel);
                notification = new Notification.Builder(context, "Service")
                        .setSubText(String.format(context.getString(titleId), context.getString(nameId)))
                        .setContentText(context.getString(descriptionId)).setSmallIcon(notifyId)
                        .build();
            } else if (Build.VERSION.SDK_INT >= 16) {
                notification = new Notification.Builder(context).setSmallIcon(notifyId).build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because this runs in finally, the method returns a non-null notification even after
            // an exception.
            if (notification == null) {
                notification = new Notification();
            }
            try {
                if (Build.VERSION.SDK_INT >= 16) {
                    notification.priority = Notification.PRIORITY_MIN;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notification;
    }
}
