/*
 * Schedules a broadcast to a given receiver class through AlarmManager, once or repeatedly, and
 * returns a handle that can cancel it. Both factory methods go through scheduleRepeating, which
 * builds the PendingIntent and stores it with the context. cancel hands that same intent back to
 * AlarmManager.
 */
package ru.lorvalia.common.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Управление фоновыми задачами на базе сервиса AlarmManager
 */
public class AlarmServiceTask {
    private final PendingIntent updateIntent;
    private final Context context;

    private AlarmServiceTask(PendingIntent pendingIntent, Context context) {
        this.updateIntent = pendingIntent;
        this.context = context;
    }

    /**
     * An interval of 0 makes scheduleRepeating set a one-shot alarm.
     */
    public static AlarmServiceTask schedule(long initialDelay, Context context, Class<?> receiverClass) {
        return scheduleRepeating(initialDelay, 0, context, receiverClass);
    }

    public static AlarmServiceTask scheduleRepeating(long initialDelay, long interval, Context context, Class<?> receiverClass) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With request code 0 and FLAG_CANCEL_CURRENT, scheduling the same receiver class again
        // replaces any earlier pending intent for it.
        PendingIntent updateIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, receiverClass),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Times use the elapsed-realtime clock, which keeps counting through sleep, and the WAKEUP
        // type wakes the device to deliver. Example: initialDelay 60000 with interval 0 fires
        // once, a minute from now.
        if (interval > 0) {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + initialDelay,
                    interval,
                    updateIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + initialDelay,
                    updateIntent);
        }
        return new AlarmServiceTask(updateIntent, context);
    }

    public void cancel() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(updateIntent);
    }
}
