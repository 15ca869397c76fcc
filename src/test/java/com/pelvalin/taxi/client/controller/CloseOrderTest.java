/*
 * Drives closing an order end to end under Robolectric. Before each test, the server's order 105
 * is made InTransit and confirmed. The test then signs in through OrderScreens, presses the done
 * button on the second tab and opens CloseOrderActivity. It checks the fares shown, enters a
 * distance outside the city, edits the service list, and sends the close. It then checks the event
 * the server records and the confirmation dialog. Finally it checks that one more update leaves
 * the driver with no orders in the repository, the service or the list.
 */
package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static com.pelvalin.taxi.client.controller.OrderScreens.awaitText;
import static com.pelvalin.taxi.client.controller.OrderScreens.confirm;
import static com.pelvalin.taxi.client.controller.OrderScreens.fragment;
import static com.pelvalin.taxi.client.controller.OrderScreens.idle;
import static com.pelvalin.taxi.client.controller.OrderScreens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.infrastructure.UpdateService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CloseOrderTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Helper built per test from the rule's server; it signs in, opens screens, runs updates and
     * holds the application.
     */
    private OrderScreens screens;

    @Before
    public void orderInTransit() {
        screens = new OrderScreens(standIn);
        // Set before sign-in, so the first update already sees order 105 in transit and confirmed.
        standIn.server.editOrder(105, "{\"orderState\":\"InTransit\",\"isConfirmed\":true}");
    }

    /**
     * Reads a TextView's current text; the fare fields are compared as exact strings.
     */
    private static String text(CloseOrderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void closingSendsTheFareWithTheEditedServicesAndEndsTheOrder() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        main.getSupportActionBar().getTabAt(1).select();
        StandInServer.button(main.getWindow().getDecorView(), "Исполнен").performClick();
        ActivityController<CloseOrderActivity> controller = screens.open(CloseOrderActivity.class);
        CloseOrderActivity close = controller.get();

        // Эконом: 300 minimum, the order's service 150, less its 50 discount.
        assertEquals("0", text(close, R.id.close_order_serve_distance));
        assertEquals("0", text(close, R.id.close_order_in_transit_time));
        // Worked: 300 + 150 = 450 before the discount, and 450 - 50 = 400 to pay.
        assertEquals("450", text(close, R.id.close_order_total_price_without_discount));
        assertEquals("50", text(close, R.id.close_order_discount));
        assertEquals("400", text(close, R.id.close_order_total_price));
        // The services line is awaited rather than read at once.
        awaitText(close.findViewById(R.id.close_order_services), "Перевозка животного - 150руб.");

        // The driver types 2 after the 0 km outside the city shown.
        ((EditText) close.findViewById(R.id.close_order_in_transit_distance_region)).append("2");
        // The outside-city price is recomputed on the edit: 2 km at 30 per km shows as 30x2=60.
        assertEquals("30x2=60", text(close, R.id.close_order_in_transit_price_region));

        close.findViewById(R.id.close_order_edit_services).performClick();
        idle();
        AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
        services.findViewById(R.id.add_order_service).performClick();
        pick("Багаж");
        // In the usages list, row 1 is the newly picked Багаж, whose price is overwritten to 70.
        // Row 0, the order's original 150 service, is then deleted, so only Багаж remains.
        ListView usages = services.findViewById(R.id.list);
        ((EditText) usages.getAdapter().getView(1, null, usages).findViewById(R.id.order_service_price)).setText("70");
        usages.getAdapter().getView(0, null, usages).findViewById(R.id.delete_order_service_usage).performClick();
        // The positive button commits the edited usages to the close screen; idling lets it update
        // before the close button is pressed.
        services.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The event carries sum=370 (300 minimum plus the 70 service), sumkm=60 for the outside
        // distance, services=70, and total=380 after the 50 discount.
        close.findViewById(R.id.close_order_close).performClick();
        // 300 + 70 for the service, 60 outside the city, less 50.
        screens.awaitEvent("completeClose order=105 sum=370 sumkm=60 services=70 total=380");
        // The next poll keeps the removal.
        screens.runUpdate();
        // The services line must still show only the edited usage after a fresh update from the
        // server.
        awaitText(close.findViewById(R.id.close_order_services), "Багаж - 70руб.");
        // The confirmation dialog shows the same discount and total as the sent event; confirming
        // it finishes the close screen.
        confirm(close.getString(R.string.close_order_confirmation_title), "Скидка: 50 руб.\nК оплате: 380 руб.");
        await(close::isFinishing);
        controller.pause().stop().destroy();

        // One more update after closing must clear the order from the repository, from
        // UpdateService.currentOrder and from the list on the main screen.
        screens.runUpdate();
        assertTrue(screens.application.getApiFacade().getOrderRepository().getMyOrders().isEmpty());
        assertNull(UpdateService.currentOrder);
        assertEquals(0, fragment(main, MyOrdersFragment.class).getListAdapter().getCount());
    }
}
