/*
 * Wraps platform calls for the rest of the SDK: the wall clock, and posting a push notification
 * through NotificationManager. displayMessage never throws; any failure is logged through the
 * shared CoreInternal logger and reported as false.
 */
package sdk.main.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Calls other parts of the SDK make into the platform.
 */
class CoreProxy {

    static long getCurrentTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * Posts a notification from push data ("title", "message", "id") on channelId, creating the
     * channel when it does not exist. Without a contentIntent, a tap opens the app. Returns
     * whether the notification was posted.
     */
    static boolean displayMessage(Context context, Map<String, String> data, String channelId, int icon, @Nullable PendingIntent contentIntent) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return false;
            }
            Notification.Builder builder;
            // From Android O a notification must name a channel, so one is created on first use,
            // with channelId also as its name and with default importance; older versions take no
            // channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (manager.getNotificationChannel(channelId) == null) {
                    manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
                }
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
            if (contentIntent == null) {
                // If the package has no launch activity, contentIntent stays null and tapping the
                // notification opens nothing.
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    contentIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
                }
            }
            builder.setSmallIcon(icon)
                    .setContentTitle(data.get("title"))
                    .setContentText(data.get("message"))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            String id = data.get("id");
            // The notification id comes from the hash of the "id" field, so a later message with
            // the same id replaces the earlier one; all messages without an id share 0 and replace
            // each other.
            manager.notify(id == null ? 0 : id.hashCode(), builder.build());
            return true;
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.e("[CoreProxy] could not post the notification: " + e.getMessage());
            return false;
        }
    }
}
