/*
 * Reads a login and password, sends them through the API facade, and on success replaces this
 * screen with the main tab activity. An optional message passed in the starting intent is shown
 * above the form. The same switch to the main screen also happens when an update-later broadcast
 * arrives while the screen is in the foreground. The menu opens the preferences screen.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.response.LoginResponse;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.util.Callback;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseFragmentActivity {
    /**
     * Intent extra key for the text shown at the top of the login form. A missing or blank value
     * leaves the default text untouched.
     */
    public static final String EXTRA_LOGIN_MESSAGE = "LOGIN_MESSAGE";

    private TextView loginView;
    private TextView passwordView;

    /**
     * This screen finishes before the main activity starts, so Back from the main screen does not
     * return to the login form.
     */
    private void startMainActivity() {
        finish();

        startActivity(new Intent(getApplicationContext(), MainTabViewActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        Intent intent = getIntent();

        if (intent != null) {
            String message = intent.getStringExtra(EXTRA_LOGIN_MESSAGE);

            if (StringUtils.isNotBlank(message)) {
                ((TextView) findViewById(R.id.login_message)).setText(message);
            }
        }

        loginView = (TextView) findViewById(R.id.login);
        passwordView = (TextView) findViewById(R.id.password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sends the fields exactly as typed, without trimming or checks for empty values. On failure
     * nothing further happens here, and the user stays on the form.
     */
    public void onEnterClick(View view) {
        String login = loginView.getText().toString();
        String password = passwordView.getText().toString();

        ApiWraps.defaultWrap(
                Application.getInstance().getApiFacade().login(login, password),
                this,
                getString(R.string.executing_login)
        ).response(
                new Callback<LoginResponse>() {
                    @Override
                    public void handle(@NonNull LoginResponse loginResponse) {
                        if (loginResponse.isSuccess()) {
                            startMainActivity();
                        }
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the preferences screen on top of this one. Any other item returns false.
        if (id == R.id.menu_preferences) {
            startActivity(new Intent(getApplicationContext(), PreferencesActivity.class));

            return true;
        }

        return false;
    }

    /**
     * Pairs with the registration in onResumeFragments, so the update-later broadcast is acted on
     * only while this screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateLaterReceiver);
    }

    /**
     * Goes to the main screen without logging in whenever the update-later broadcast arrives.
     */
    private final BroadcastReceiver updateLaterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startMainActivity();
        }
    };

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                updateLaterReceiver,
                new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_LATER")
        );
    }
}
