package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app's screens as a driver does: signs in as driver1, runs update cycles, opens the
 * activities the app starts, and taps menu items and dialog entries.
 */
class OrderScreens {

    final Application application = Application.getInstance();

    private final StandInServer standIn;

    OrderScreens(StandInServer standIn) {
        this.standIn = standIn;
    }

    /**
     * Signs in as driver1 and returns the main screen once the first update has come in.
     */
    ActivityController<MainTabViewActivity> signIn() throws Exception {
        return standIn.signedInMainScreen();
    }

    void runUpdate() throws InterruptedException {
        standIn.runUpdate();
    }

    /**
     * Opens the last activity of the given class the app has started since the last call.
     */
    <T extends Activity> ActivityController<T> open(Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(type)).setup();
    }

    /**
     * Waits for the app to start the given activity and returns the last intent for it; the
     * other started intents are dropped.
     */
    Intent started(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The activity's options menu, built and prepared as the action bar does.
     */
    static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Taps a visible item of the activity's options menu.
     */
    static void clickMenu(Activity activity, int id) {
        MenuBuilder menu = menu(activity);
        MenuItem item = menu.findItem(id);
        assertTrue(item.getTitle() + " hidden", item.isVisible());
        if (!menu.performIdentifierAction(id, 0)) {
            activity.onOptionsItemSelected(item);
        }
        idle();
    }

    /**
     * The main screen's tab of the given class.
     */
    static <T> T fragment(MainTabViewActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the entry with the given text in the list of the dialog shown last.
     */
    static void pick(String text) {
        idle();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Waits until the dialog shown last is no request's progress dialog, then presses its
     * positive button after checking its title and message.
     */
    static void confirm(String title, String message) throws InterruptedException {
        idle();
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Waits for a text the screen refreshes on the taximeter's tick, every 5 s.
     */
    static void awaitText(TextView view, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 12000;
        while (!expected.equals(view.getText().toString()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(expected, view.getText().toString());
    }

    /**
     * Waits until the server has logged the driver's event and the app has its answer, which
     * closes the request's progress dialog.
     */
    void awaitEvent(String event) throws InterruptedException {
        await(() -> standIn.server.getEvents("driver1").contains(event));
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }
}
