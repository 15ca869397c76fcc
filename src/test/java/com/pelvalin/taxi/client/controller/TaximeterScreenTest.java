/*
 * Robolectric screen tests of the taximeter for order 105, with the StandInServer rule serving the
 * order data. Setup marks the order InTransit and confirmed with a taximeter start time, grants
 * fine location and counts TAXIMETER_UPDATED broadcasts in ticks. rideInTheCity opens the
 * taximeter from the main menu, feeds two simulated GPS fixes and waits until 3.8 km shows. The
 * first test checks the fare lines, the distance reset, adding an order service and the menu. The
 * second closes order 105 and checks that the next order's taximeter starts with no distance and
 * only its own services.
 */
package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static com.pelvalin.taxi.client.controller.OrderScreens.awaitText;
import static com.pelvalin.taxi.client.controller.OrderScreens.clickMenu;
import static com.pelvalin.taxi.client.controller.OrderScreens.confirm;
import static com.pelvalin.taxi.client.controller.OrderScreens.idle;
import static com.pelvalin.taxi.client.controller.OrderScreens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.infrastructure.UpdateService;

import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.format.DateTimeFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TaximeterScreenTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private OrderScreens screens;

    /**
     * Incremented by the receiver registered in setup and read by fix() while it waits, so it
     * counts broadcasts across threads.
     */
    private final AtomicInteger ticks = new AtomicInteger();

    /**
     * The ride began 65 minutes ago.
     */
    private final long start = System.currentTimeMillis() - 65 * 60000 - 20000;

    @Before
    public void orderInTransitWithGps() {
        screens = new OrderScreens(standIn);
        // Server-side JSON edit of order 105: InTransit, confirmed, and taximeterTime set to start
        // in epoch milliseconds.
        standIn.server.editOrder(105, "{\"orderState\":\"InTransit\",\"isConfirmed\":true,\"taximeterTime\":" + start + "}");
        // Granted before any screen opens, since every ride in these tests is driven through
        // simulated LocationManager fixes.
        shadowOf(screens.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Registered on the application's LocalBroadcastManager; only the TAXIMETER_UPDATED action
        // reaches this receiver.
        LocalBroadcastManager.getInstance(screens.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticks.incrementAndGet();
            }
        }, new IntentFilter("com.pelvalin.taxi.client.intent.TAXIMETER_UPDATED"));
    }

    /**
     * A GPS fix at 72 km/h, kept until the taximeter has ticked on it.
     */
    private void fix(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 20 m/s is 72 km/h, used for both fixes, which is why the formula below shows 0 slow km
        // and 4 fast km.
        location.setSpeed(20);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screens.application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Lets the main looper deliver the simulated location before the tick count is read.
        idle();
        int seen = ticks.get();
        // Waits for two further broadcasts rather than one, so a tick already under way when the
        // fix arrived cannot end the wait by itself.
        await(() -> ticks.get() > seen + 1);
    }

    /**
     * Opens the taximeter from the main screen and drives the order's 3.8 km from its pickup.
     */
    private TaximeterActivity rideInTheCity(MainTabViewActivity main) throws InterruptedException {
        clickMenu(main, R.id.menu_taximeter);
        TaximeterActivity taximeter = screens.open(TaximeterActivity.class).get();
        // Two fixes about 3.8 km apart; the distance awaited below is the ride between them.
        fix(55.7420, 37.6290);
        fix(55.7110, 37.6540);
        awaitText(taximeter.findViewById(R.id.full_distance), "3.8 км");
        return taximeter;
    }

    private static String text(TaximeterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void taximeterShowsTheRideAndItsFareAndLeadsToTheOrder() throws Exception {
        TaximeterActivity taximeter = rideInTheCity(screens.signIn().get());
        // 3.8 km in the city are past the 3 free km, so 4 km are paid at 25.
        assertEquals("Эконом", text(taximeter, R.id.tariff));
        assertEquals("300 руб.", text(taximeter, R.id.taximeter_min_price));
        // The order time is start printed as HH:mm in the JVM's default time zone.
        assertEquals(DateTimeFormat.forPattern("HH:mm").print(start), text(taximeter, R.id.order_time));
        // start lies 65 min 20 s back, so whole elapsed minutes read 65, shown as 1 h 5 min, even
        // with a few seconds of test run time added.
        assertEquals("1 ч 5 мин", text(taximeter, R.id.time_in_transit));
        // 300 + 60 minutes over the free 5 at 10 + 100 for the distance + the order's service 150, less 50.
        assertEquals("1100 руб.", text(taximeter, R.id.total));
        // One fare term per line: the minimum, serve distance beyond the ring road, minutes past
        // the free 5, region km, paid km, slow and fast km at price 0, then the discount.
        assertEquals("Минимум 300\n+ подача за МКАД 0.0 км × 15\n+ время (65 − 5) мин × 10\n+ за МКАД 0 км × 30\n"
                + "+ пробег 4 км × 25\n+ медленно 0 км × 0\n+ быстро 4 км × 0\n− скидка 50", text(taximeter, R.id.taximeter_formula));

        taximeter.findViewById(R.id.clear_full_distance).performClick();
        // Clearing the ride distance goes through a confirmation dialog; only after it does the
        // label drop to 0.0 km.
        confirm(taximeter.getString(R.string.taximeter_clear_full_distance), "");
        awaitText(taximeter.findViewById(R.id.full_distance), "0.0 км");

        taximeter.findViewById(R.id.select_order_services).performClick();
        // The services dialog may not be built yet, so this waits until the newest AlertDialog
        // holds the add button before taking it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_order_service) != null);
        AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
        services.findViewById(R.id.add_order_service).performClick();
        // Chooses the child seat from the list the add button opens.
        pick("Детское кресло");
        services.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs one update cycle; the services label and the total are checked only after it.
        screens.runUpdate();
        awaitText(taximeter.findViewById(R.id.order_services), "Перевозка животного - 150руб.\nДетское кресло - 100руб.");
        // 1200 is the earlier 1100 plus the added seat's 100.
        assertEquals("1200 руб.", text(taximeter, R.id.total));

        MenuBuilder menu = OrderScreens.menu(taximeter);
        // The taximeter's own menu item is hidden while the taximeter screen is showing.
        assertFalse(menu.findItem(R.id.menu_taximeter).isVisible());
        clickMenu(taximeter, R.id.menu_current_order);
        // Opening the current order passes id 105 as the int extra ORDER.
        assertEquals(105, screens.started(OrderActivity.class).getIntExtra("com.pelvalin.taxi.extra.ORDER", 0));
        clickMenu(taximeter, R.id.menu_close_order);
        screens.started(CloseOrderActivity.class);
        // Closing the order starts CloseOrderActivity and finishes the taximeter.
        assertTrue(taximeter.isFinishing());
    }

    @Test
    public void closedOrdersRideAndServicesDoNotPassToTheNextOwnOrder() throws Exception {
        // A second order for driver1, Arriving and confirmed, with service code 2 and the Эконом
        // tariff; next holds its id for the check after closing.
        int next = standIn.server.addOrder("{\"driver\":\"driver1\",\"orderState\":\"Arriving\",\"isConfirmed\":true,\"serveInMinutes\":60,"
                + "\"fromAddress\":\"Тверская ул., 7\",\"fromLocation\":{\"latitude\":55.757,\"longitude\":37.613},\"serviceCodes\":[2],\"tariffName\":\"Эконом\"}");
        MainTabViewActivity main = screens.signIn().get();
        clickMenu(rideInTheCity(main), R.id.menu_close_order);
        CloseOrderActivity close = screens.open(CloseOrderActivity.class).get();
        close.findViewById(R.id.close_order_close).performClick();
        // The sum of 1150 is the total of 1100 plus the 50 discount that the confirmation dialog
        // below shows.
        screens.awaitEvent("completeClose order=105 sum=1150 sumkm=0 services=150 total=1100");
        confirm(close.getString(R.string.close_order_confirmation_title), "Скидка: 50 руб.\nК оплате: 1100 руб.");
        await(close::isFinishing);

        screens.runUpdate();
        // After one update the newly added order is the current one.
        assertEquals(next, UpdateService.currentOrder.getId());
        clickMenu(main, R.id.menu_taximeter);
        TaximeterActivity taximeter = screens.open(TaximeterActivity.class).get();
        // The new order's taximeter starts at 0.0 km and lists only the baggage service, without
        // order 105's animal transport.
        awaitText(taximeter.findViewById(R.id.full_distance), "0.0 км");
        awaitText(taximeter.findViewById(R.id.order_services), "Багаж - 50руб.");
    }
}
