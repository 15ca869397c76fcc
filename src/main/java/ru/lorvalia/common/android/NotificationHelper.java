package ru.lorvalia.common.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void sendNotification(int iconId, String contentTitle, String contentText, int id, PendingIntent pendingIntent) {
        // Auto-cancel removes the notification when it is tapped. DEFAULT_ALL adds the default
        // sound, vibration and lights.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(iconId)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setTicker(contentText)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // id allows you to update the notification later on.
        notificationManager.notify(id, builder.build());
    }

    public void sendNotification(int iconId, String contentTitle, String contentText, int id, Intent intent) {
        // The notification id doubles as the request code, so different ids get separate pending
        // intents. FLAG_UPDATE_CURRENT gives a pending one with the same id the new extras, and
        // FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        id,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(iconId, contentTitle, contentText, id, pendingIntent);
    }

    public void sendNotification(int iconId, String contentTitle, String contentText, int id, Class<?> activityClass, Bundle args) {
        Intent intent = new Intent(context, activityClass);

        // CLEAR_TOP closes any activities above an existing instance of the target in its task
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (args != null) intent.putExtras(args);
        sendNotification(iconId, contentTitle, contentText, id, intent);
    }
}
