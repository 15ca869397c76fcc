package com.pelvalin.taxi.client.infrastructure;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.controller.LoginActivity;

import ru.lorvalia.common.android.NotificationHelper;

/**
 * Fired every 5 minutes. When the driver is not signed in, or the server asked for a new sign-in,
 * notification 2 leads to the login screen; Application.start() removes it after the sign-in.
 */
public class AuthenticationCheckReceiver extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        Application application = Application.getInstance();
        if (!application.getApiFacade().isAuthorized() || application.getPreferences().forceSignIn()) {
            new NotificationHelper(context).sendNotification(
                    R.drawable.ic_launcher,
                    context.getString(R.string.sign_in_required_title),
                    context.getString(R.string.sign_in_required_message),
                    NOTIFICATION_ID,
                    LoginActivity.class,
                    null
            );
        }
    }
}
