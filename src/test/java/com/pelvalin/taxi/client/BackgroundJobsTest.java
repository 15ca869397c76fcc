/*
 * Each test brings the app into a state through the StandInServer rule, then provokes a job: a
 * token the server does not know, touches on the floating view, a permission answer, a new message
 * for driver1, or a fired alarm. Effects are read from Robolectric shadows: started intents,
 * preferences, GPS location requests and posted notifications. startedAfter isolates the one
 * activity start an action causes by emptying the queue first and idling the main looper
 * afterwards. update wraps runUpdate so that it can be passed where a Runnable is expected.
 */
package com.pelvalin.taxi.client;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.controller.LoginActivity;
import com.pelvalin.taxi.client.controller.MainTabViewActivity;
import com.pelvalin.taxi.client.infrastructure.AuthenticationCheckReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What the app does outside its screens: session expiry, the floating widget, the location
 * permission, bringing the main screen to the front, and the sign-in check alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    /**
     * Turns the checked InterruptedException into an AssertionError, since Runnable.run cannot
     * throw it.
     */
    private void update() {
        try {
            standIn.runUpdate();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drops the activities started so far and returns the next one the app starts, or null.
     */
    private Intent startedAfter(Runnable action) {
        while (shadowOf(application).getNextStartedActivity() != null) {
            // Only what the action starts is looked at.
        }
        action.run();
        // Anything the action posted to the main looper runs here, so the activity start it makes
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedActivity();
    }

    /**
     * Down time and event time are both now, and the metaState is 0; each call makes a single
     * event at (x, y).
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void expiredSessionStopsTheAppAndOpensTheLoginScreenWithItsMessage() throws Exception {
        standIn.signedInMainScreen();
        // The server no longer knows the session the app holds.
        application.getPreferences().setToken("expired");

        // The server rejects the update's requests with this token, which the app handles by
        // stopping, clearing the token and opening the login screen.
        Intent login = startedAfter(this::update);

        assertFalse(application.isRunning());
        assertNull(application.getPreferences().getToken());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is built from the intent the app started, so the message it shows
        // depends on what the app put into that intent.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(application.getString(R.string.login_message), ((TextView) screen.findViewById(R.id.login_message)).getText().toString());
    }

    @Test
    public void widgetShowsTheFreeOrdersOpensTheMainScreenAndKeepsWhereItIsDragged() throws Exception {
        // Portrait position stored before sign-in: x 10, y 20.
        application.getPreferences().setWidgetPortraitX(10);
        application.getPreferences().setWidgetPortraitY(20);
        ActivityController<MainTabViewActivity> main = standIn.signedInMainScreen();
        // Looks through the window manager's views for the one that holds the orders-count view.
        View widget = StandInServer.widget();
        assertEquals(String.valueOf(application.getApiFacade().getOrderRepository().getFreeOrdersCount()),
                ((TextView) widget.findViewById(R.id.widget_orders_count)).getText().toString());
        // The driver leaves the app.
        main.pause().stop();

        // A down followed by an up at the same point counts as a tap, which opens the main screen.
        Intent tapped = startedAfter(() -> {
            touch(widget, MotionEvent.ACTION_DOWN, 100, 100);
            touch(widget, MotionEvent.ACTION_UP, 100, 100);
        });
        // A drag from (100, 100) to (150, 170) moves the widget by (50, 70), so the stored
        // position goes from (10, 20) to (60, 90).
        touch(widget, MotionEvent.ACTION_DOWN, 100, 100);
        touch(widget, MotionEvent.ACTION_MOVE, 150, 170);
        touch(widget, MotionEvent.ACTION_UP, 150, 170);

        assertEquals(MainTabViewActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(60, application.getPreferences().getWidgetPortraitX());
        assertEquals(90, application.getPreferences().getWidgetPortraitY());
    }

    @Test
    public void withoutLocationPermissionTheRationaleAndTheRequestAreShownAndAGrantStartsLocationUpdates() throws Exception {
        // The permission is not granted, and the shadow says a rationale should be shown, so the
        // app explains before it asks.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        standIn.signedInMainScreen();
        // The first activity the app starts after sign-in is the main screen again, with the
        // REQUEST_PERMISSIONS action.
        Intent request = shadowOf(application).getNextStartedActivity();
        assertEquals("REQUEST_PERMISSIONS", request.getAction());
        MainTabViewActivity asking = Robolectric.buildActivity(MainTabViewActivity.class, request).setup().get();
        AlertDialog rationale = null;
        // Keeps the last rationale fragment found; the dialog cast assumes it is an AlertDialog.
        for (Fragment fragment : asking.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RequestPermissionRationaleFragment) {
                rationale = (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        assertEquals(application.getString(R.string.location_permission_rationale_message),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());

        // Accepting the rationale makes the activity make the real request, which the activity
        // shadow records.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // No GPS updates are requested before the grant.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Granted in the shadow as well as reported in the callback, so that the app's own
        // permission checks agree with the result passed in.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void newDataWhileNoScreenIsInFrontOpensTheMainScreen() throws Exception {
        ActivityController<MainTabViewActivity> main = standIn.signedInMainScreen();
        // driver1 deals with what was waiting: message 2, order 105 and question 1.
        ApiFacade api = application.getApiFacade();
        // Deals with everything waiting on the server, so that an update with nothing new has no
        // reason to bring a screen forward.
        api.readMessage(2);
        api.confirmOrderAssignment(105);
        // The answer is sent only when the questions reply arrives; runUpdate below idles the
        // looper, which lets that happen.
        api.getUnansweredQuestions().response(response -> api.answerQuestion(response.getData().get(0), 0));
        standIn.runUpdate();
        // After pause and stop no screen is in front.
        main.pause().stop();

        // An update with no new data starts nothing; the new message for driver1 makes the next
        // update open the main screen.
        Intent nothingNew = startedAfter(this::update);
        standIn.server.addMessage("driver1", "Срочно позвоните диспетчеру");
        Intent message = startedAfter(this::update);

        assertNull(nothingNew);
        assertEquals(MainTabViewActivity.class.getName(), message.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be among the intent's flags.
        assertTrue((message.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void signInCheckAlarmPostsTheLoginNotificationUntilTheDriverSignsIn() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        // No one has signed in during this test, so the check finds no token; every alarm aimed at
        // AuthenticationCheckReceiver is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (AuthenticationCheckReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check posts its notification under id 2, and tapping it opens the login screen.
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(LoginActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        application.getApiFacade().login("driver1", "1111");
        await(application.getApiFacade()::isAuthorized);
        application.start();

        // Signing in and calling start clears notification 2 by the time start returns.
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
