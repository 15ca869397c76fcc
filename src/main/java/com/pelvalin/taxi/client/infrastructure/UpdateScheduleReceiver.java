package com.pelvalin.taxi.client.infrastructure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by Application.start() at once and then by the alarm set after each UPDATE_END; runs one
 * update cycle.
 */
public class UpdateScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateService.update(context);
    }
}
