/*
 * Checks that the free-order and own-order adapters reset every part of a reused row. The row is
 * first built for order 101 and then handed back as the convertView for sparser orders made from
 * JSON. Assertions read the same view object, so they rely on each adapter filling the view it is
 * passed.
 */
package com.pelvalin.taxi.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.controller.adapter.FreeOrdersAdapter;
import com.pelvalin.taxi.client.controller.adapter.MyOrdersAdapter;
import com.pelvalin.taxi.client.model.Order;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * List rows that the lists recycle for another order show only that order's parts. Order 101 is
 * cashless, typed and has every part.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRowsTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * The app's singleton, which the rule's sign-in fills with the server's orders.
     */
    private final Application application = Application.getInstance();

    /**
     * A bare parent for inflating rows. No list is needed.
     */
    private final ViewGroup parent = new FrameLayout(application);

    private Order full;

    @Before
    public void signIn() throws Exception {
        // Sign-in loads the repository, which is where the full order 101 comes from.
        standIn.signedInMainScreen();
        OrderRepository orders = application.getApiFacade().getOrderRepository();
        full = orders.getById(101);
    }

    private static Order order(String json) {
        return new Gson().fromJson(json, Order.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void freeOrderRowRecycledForABareOrderShowsNoneOfThePreviousOne() {
        // The bare order sets carClasses to null, so the class text must also be cleared for an
        // order without classes.
        FreeOrdersAdapter adapter = new FreeOrdersAdapter(application, R.layout.free_orders_row, Arrays.asList(full, order("{\"id\":1,\"carClasses\":null}")));
        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_cashless).getVisibility());

        // The return value is ignored, and the checks read row, the view that was passed in.
        adapter.getView(1, row, parent);

        assertEquals(View.GONE, row.findViewById(R.id.is_cashless).getVisibility());
        // Empty strings, not leftovers from order 101, in the class, time and date fields.
        assertEquals("", text(row, R.id.order_class));
        assertEquals("", text(row, R.id.order_time));
        assertEquals("", text(row, R.id.order_date));
    }

    @Test
    public void ownOrderRowRecycledShowsOnlyTheNewOrdersPartsAndCashlessIcon() {
        MyOrdersAdapter adapter = new MyOrdersAdapter(application, R.layout.my_orders_row, Arrays.asList(full,
                order("{\"id\":2,\"clientType\":\"Частный\",\"carClasses\":null}"), full, order("{\"id\":3}")));
        View row = adapter.getView(0, null, parent);
        // Captured once and still valid after each recycle, since the row view stays the same.
        TextView clientType = row.findViewById(R.id.client_type);

        adapter.getView(1, row, parent);
        // Order 2 has none of these six parts, so each is hidden rather than left with order 101's
        // text.
        for (int id : new int[]{R.id.row_time_and_date, R.id.row_from_address, R.id.row_to_address, R.id.row_comment, R.id.row_client_name, R.id.row_order_class}) {
            assertEquals(View.GONE, row.findViewById(id).getVisibility());
        }
        assertEquals("Частный", clientType.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable. Order 2 has a client type but is
        // not cashless, so no icon is shown.
        assertNull(clientType.getCompoundDrawables()[0]);

        adapter.getView(2, row, parent);
        // Recycling back to order 101 brings the icon back, so it is set each time and not only
        // cleared.
        assertNotNull(clientType.getCompoundDrawables()[0]);

        adapter.getView(3, row, parent);
        // Order 3 has no client type, so the whole view is hidden.
        assertEquals(View.GONE, clientType.getVisibility());
    }
}
