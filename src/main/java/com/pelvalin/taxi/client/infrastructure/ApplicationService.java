package com.pelvalin.taxi.client.infrastructure;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started once when the process starts. Being sticky, it is restarted after the system kills it,
 * which keeps the process, and with it the alarms and the widget, alive.
 */
public class ApplicationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
