/*
 * Checks the main screen's options-menu actions for a signed-in driver1. choose builds the menu as
 * the action bar does, requires the item to be visible, and routes it through
 * onOptionsItemSelected. opens also reads the started intent and brings that screen up and down.
 * Actions answered by a dialog are read through selectionList or alertTitled. Actions that change
 * server state are followed by standIn.runUpdate before the facade, the repository or the menu
 * titles are checked. signIn empties the started-activity queue so later reads see only what an
 * item starts.
 */
package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.controller.interaction.SelectionListDialogFragment;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Order;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's options menu, chosen as a signed-in driver1 chooses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    private ActivityController<MainTabViewActivity> main;

    @Before
    public void signIn() throws Exception {
        // Location permission is granted before the screen starts, so it is already in place when
        // sign-in brings the screen up.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = standIn.signedInMainScreen();
        // getNextStartedActivity removes one intent per call, so looping until null empties the
        // queue left by sign-in.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // Only what the menu starts is looked at.
        }
    }

    /**
     * The menu as the action bar builds it; the item must be shown to be chosen.
     */
    private Menu menu() {
        // onPrepareOptionsMenu runs after creation, so item visibility and titles reflect the
        // current state, which the yandex and advance tests read back.
        Menu menu = new RoboMenu(main.get());
        main.get().onCreateOptionsMenu(menu);
        main.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) {
        MenuItem item = menu().findItem(id);
        assertTrue(item.isVisible());
        // The screen must return true, meaning it handled the item.
        assertTrue(main.get().onOptionsItemSelected(item));
    }

    /**
     * The item starts the screen, and the screen comes up from the intent.
     */
    private void opens(int id, Class<? extends Activity> screen) {
        choose(id);
        // The started intent must name the expected screen class.
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Each screen is set up from its intent and torn down at once, so the four opens in one
        // test do not overlap.
        Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
    }

    private ListView selectionList() throws InterruptedException {
        // A one-element array lets the polling lambda hand back the fragment it found.
        SelectionListDialogFragment[] shown = new SelectionListDialogFragment[1];
        await(() -> {
            // Every fragment is scanned on each poll; isRemoving skips a list dismissed by an
            // earlier choice, which matters when the driver-state loop reopens the menu.
            for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
                // The menu's lists have no tag; the dispatcher's questions have.
                if (fragment instanceof SelectionListDialogFragment && fragment.getTag() == null && !fragment.isRemoving()) {
                    shown[0] = (SelectionListDialogFragment) fragment;
                    return true;
                }
            }
            return false;
        });
        return shown[0].getDialog().findViewById(R.id.list);
    }

    private AlertDialog alertTitled(String title) throws InterruptedException {
        // Waits for the latest dialog to carry this title, since an earlier alert would otherwise
        // be returned.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void screensOpenFromTheMenu() {
        opens(R.id.menu_preferences, PreferencesActivity.class);
        opens(R.id.menu_open_map, OrderMapActivity.class);
        opens(R.id.menu_taximeter, TaximeterActivity.class);
        opens(R.id.menu_help, HelpActivity.class);
    }

    @Test
    public void changeThemeRestartsTheScreenInTheNightTheme() {
        choose(R.id.menu_change_theme);

        // Changing the theme finishes this screen; the restarted one is built from the intent it
        // started.
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        MainTabViewActivity restarted = Robolectric.buildActivity(MainTabViewActivity.class, shadowOf(application).getNextStartedActivity()).setup().get();
        TypedValue isLight = new TypedValue();
        restarted.getTheme().resolveAttribute(R.attr.isLightTheme, isLight, true);
        // isLightTheme resolving to 0, that is false, shows the restarted screen uses the dark
        // theme.
        assertEquals(0, isLight.data);
    }

    @Test
    public void balancesComeFromTheServer() throws Exception {
        choose(R.id.menu_get_balance);
        // Both balances come from the server; only the end of the all-balance message is checked.
        assertEquals("Баланс: 1250 руб.", shadowOf(alertTitled("Баланс")).getMessage().toString());

        choose(R.id.menu_get_balance_all);
        assertTrue(shadowOf(alertTitled("Общий баланс")).getMessage().toString().endsWith("Итого на счёте: 1250 руб."));
    }

    @Test
    public void eachOfTheFourDriverStatesCanBeChosen() throws Exception {
        // With order 105 cancelled the server reports the state the driver chose.
        standIn.server.editOrder(105, "{\"orderState\":\"Cancelled\"}");
        DriverState[] states = {DriverState.Free, DriverState.Break, DriverState.ComingHome, DriverState.ToOffice};
        // Iterates from index 3 down to 0. Each pass reopens the menu, picks position i in the
        // list, and reads the state back after an update.
        for (int i = states.length - 1; i >= 0; i--) {
            choose(R.id.menu_change_driver_state);
            selectionList().performItemClick(null, i, i);
            standIn.runUpdate();

            assertEquals(states[i], application.getApiFacade().getDriverState());
            // The state label only has to start the driver_state text.
            assertTrue(((TextView) main.get().findViewById(R.id.driver_state)).getText().toString().startsWith(states[i].getLabel()));
        }
    }

    @Test
    public void newClientIsARoadOrderAtTheLastLocation() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7601);
        fix.setLongitude(37.6188);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix, delivered once the main looper idles, is the last location the
        // new road order must use.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        choose(R.id.menu_new_client);
        // The positive button of NEW_CLIENT_CONFIRMATION creates the road order, and the next
        // update brings it into the repository.
        await(() -> main.get().getSupportFragmentManager().findFragmentByTag("NEW_CLIENT_CONFIRMATION") != null);
        ((AlertDialog) ((android.support.v4.app.DialogFragment) main.get().getSupportFragmentManager()
                .findFragmentByTag("NEW_CLIENT_CONFIRMATION")).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        standIn.runUpdate();

        Order road = null;
        for (Order order : application.getApiFacade().getOrderRepository().getMyOrders()) {
            // The road order is found by its pickup address, and its pickup must equal the
            // simulated fix to within 1e-9.
            if ("Клиент с улицы".equals(order.getFromAddress())) {
                road = order;
            }
        }
        assertEquals(55.7601, road.getFromLocation().getLatitude(), 1e-9);
        assertEquals(37.6188, road.getFromLocation().getLongitude(), 1e-9);
    }

    @Test
    public void callBackAsksTheDispatcherToCall() throws Exception {
        choose(R.id.menu_call_back);

        // A call-back request is recorded as a command of type 1 with no order and no body.
        await(() -> standIn.server.getEvents("driver1").contains("command type=1 order=null body=null"));
    }

    @Test
    public void yandexOrdersAreEnabledForAChosenRadiusAndDisabled() throws Exception {
        choose(R.id.menu_enable_yandex);
        ListView radii = selectionList();
        // Position 1 reads 5 км. Once picked and updated, the enable item hides and the disable
        // item's title carries the radius.
        assertEquals("5 км.", radii.getAdapter().getItem(1));
        radii.performItemClick(null, 1, 1);
        standIn.runUpdate();

        assertFalse(menu().findItem(R.id.menu_enable_yandex).isVisible());
        assertEquals(application.getString(R.string.disable_yandex_orders) + " (5 км.)", menu().findItem(R.id.menu_disable_yandex).getTitle().toString());
        choose(R.id.menu_disable_yandex);
        standIn.runUpdate();

        assertFalse(application.getApiFacade().isYandexOrdersEnabled());
    }

    @Test
    public void advanceOrdersAreEnabledForChosenHoursAndDisabled() throws Exception {
        choose(R.id.menu_enable_advance);
        ListView hours = selectionList();
        // Position 1 reads 2 ч.; the title of the disable item then carries that span.
        assertEquals("2 ч.", hours.getAdapter().getItem(1));
        hours.performItemClick(null, 1, 1);
        standIn.runUpdate();

        // The order 90 minutes ahead now shows among the free orders.
        assertTrue(application.getApiFacade().getOrderRepository().getFreeOrders().stream().anyMatch(order -> order.getId() == 103));
        assertEquals(application.getString(R.string.disable_advance_orders) + " (2 ч.)", menu().findItem(R.id.menu_disable_advance).getTitle().toString());
        // Disabling, followed by an update, must take order 103 back out of the free orders.
        choose(R.id.menu_disable_advance);
        standIn.runUpdate();

        assertFalse(application.getApiFacade().getOrderRepository().getFreeOrders().stream().anyMatch(order -> order.getId() == 103));
    }

    @Test
    public void exitStopsTheAppAndSignsOut() {
        // Exit takes effect with no update: the app stops, the token is cleared and the screen
        // finishes.
        choose(R.id.menu_exit);

        assertFalse(application.isRunning());
        assertNull(application.getPreferences().getToken());
        assertTrue(main.get().isFinishing());
    }
}
