/*
 * Sends two notifications under the same id 5 with different extras. It then checks, through the
 * Robolectric NotificationManager shadow, that the notification kept for id 5 opens its activity
 * with the second send's extras, so a reused id carries the newer order rather than the first.
 */
package ru.lorvalia.common.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /**
     * Extras holding the order id under key "order", which the assertion reads back from the
     * content intent.
     */
    private static Bundle order(String id) {
        Bundle args = new Bundle();
        args.putString("order", id);
        return args;
    }

    @Test
    public void updatedNotificationOpensTheActivityWithItsNewExtras() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationHelper helper = new NotificationHelper(context);
        helper.sendNotification(android.R.drawable.ic_dialog_info, "Order", "105", 5, Activity.class, order("105"));
        helper.sendNotification(android.R.drawable.ic_dialog_info, "Order", "106", 5, Activity.class, order("106"));

        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
        assertEquals("106", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("order"));
    }
}
