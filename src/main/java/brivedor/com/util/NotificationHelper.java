/*
 * Wraps a Context to build the app's notifications. The constructor registers one high-importance
 * channel on API 26 and later. getManager fetches the system NotificationManager on first use and
 * caches it. getEDMTChannelNotification returns a preset builder tied to that channel id, so the
 * constructor has to run before a notification from the builder can land in its channel.
 */
package brivedor.com.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import brivedor.com.sschool.R;

/**
 * Builds the app's notifications on its own channel (created on API 26 and later).
 */
public class NotificationHelper extends ContextWrapper {

    private static final String CHANNEL_ID = "brivedor.com.sschool.MESSAGES";
    private static final String CHANNEL_NAME = "Messages";

    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            getManager().createNotificationChannel(channel);
        }
    }

    public NotificationManager getManager() {
        if (manager == null)
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return manager;
    }

    /**
     * A builder with the app icon, title, body (also as big text) and auto-cancel; the caller
     * adds the content intent.
     */
    public Notification.Builder getEDMTChannelNotification(String title, String body) {
        Notification.Builder builder;
        // Only API 26 and later take a channel id, and there it must match the channel created in
        // the constructor; older releases have no channels and use the context-only builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
        else
            builder = new Notification.Builder(getApplicationContext());
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true);
    }
}
