/*
 * Drives the preferences screen from the signed-in main screen and from the login screen. choose
 * drains earlier started intents, builds and prepares the options menu as the action bar would,
 * selects one item and returns the first intent that item started. screen checks that intent's
 * target and builds the activity from it. Done saves the edits to the app's Preferences and
 * returns a main-screen restart intent, while Back saves nothing and starts nothing.
 */
package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.infrastructure.FontStyle;
import com.pelvalin.taxi.client.model.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * The preferences screen, opened from the main screen's and the login screen's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    /**
     * The same Preferences object the app uses, read after the screen finishes to see what was
     * saved.
     */
    private final Preferences preferences = application.getPreferences();

    /**
     * Chooses a menu item of the activity, as the action bar does, and returns what it started.
     */
    private Intent choose(Activity activity, int id) {
        // Empties the started-activity queue, so the intent returned below can only come from the
        // chosen item.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // Only what the item starts is returned.
        }
        // RoboMenu stands in for the action bar's menu, and create and prepare both run so that
        // item visibility is applied.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // The item must report the selection as handled.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
        // Returns null if the item started nothing.
        return shadowOf(application).getNextStartedActivity();
    }

    private boolean widgetShown() {
        // The widget counts as shown while StandInServer has one.
        return StandInServer.widget() != null;
    }

    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        // The intent must name the expected activity. An intent with no component fails here with
        // a NullPointerException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void doneSavesTheSettingsAndRestartsTheMainScreen() throws Exception {
        // The login screen finishes once sign-in succeeds, and the intent it started is the main
        // screen.
        ActivityController<LoginActivity> login = StandInServer.signIn("driver1", "1111");
        await(login.get()::isFinishing);
        login.pause().stop().destroy();
        MainTabViewActivity main = screen(MainTabViewActivity.class, shadowOf(login.get()).getNextStartedActivity());
        // Right after sign-in the widget is shown.
        assertTrue(widgetShown());
        PreferencesActivity settings = screen(PreferencesActivity.class, choose(main, R.id.menu_preferences));

        ((SwitchCompat) settings.findViewById(R.id.side_map_enabled)).performClick();
        ((Spinner) settings.findViewById(R.id.font_styles)).setSelection(FontStyle.Large.ordinal());
        ((SwitchCompat) settings.findViewById(R.id.widget_enabled)).performClick();
        // The two switches and the spinner are edited before Done, so all three settings are saved
        // together.
        Intent restart = choose(settings, R.id.menu_done);

        assertTrue(settings.isFinishing());
        // One click turned the side map off, so it was on before.
        assertFalse(preferences.getSideMapEnabled());
        assertEquals(FontStyle.Large, preferences.getFontStyle());
        assertFalse(widgetShown());
        // The restart clears the task, so no screen built before the change stays under the
        // restarted one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Landscape is switched on so that the layout has a side map container. It must be GONE
        // because the side map is now off.
        RuntimeEnvironment.setQualifiers("+land");
        MainTabViewActivity restarted = screen(MainTabViewActivity.class, restart);
        assertEquals(View.GONE, restarted.findViewById(R.id.main_sideMapContainer).getVisibility());
        TypedValue fontSize = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.font_size, fontSize, true);
        // The Large style resolves the theme's font_size attribute to 20. Only the number is
        // compared, not its unit.
        assertEquals(20f, TypedValue.complexToFloat(fontSize.data), 0);
    }

    @Test
    public void backFromTheLoginScreensPreferencesDiscardsTheEdits() throws Exception {
        // Launching without a signed-in driver starts the login screen, which is taken from the
        // started queue.
        StandInServer.launch();
        LoginActivity login = screen(LoginActivity.class, shadowOf(application).getNextStartedActivity());
        PreferencesActivity settings = screen(PreferencesActivity.class, choose(login, R.id.menu_preferences));

        ((Spinner) settings.findViewById(R.id.font_styles)).setSelection(FontStyle.Small.ordinal());
        ((SwitchCompat) settings.findViewById(R.id.widget_enabled)).performClick();
        // Back leaves without Done, after a font and widget edit.
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        // The font is still Medium and the widget still enabled, so neither edit was saved.
        assertEquals(FontStyle.Medium, preferences.getFontStyle());
        assertTrue(preferences.getWidgetEnabled());
        // Back starts nothing, so no restart happens.
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
