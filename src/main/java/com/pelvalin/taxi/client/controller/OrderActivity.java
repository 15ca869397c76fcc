/*
 * Shows the details of one order and lets the driver take it or run order actions from the options
 * menu. onCreate loads the order by the id in the intent extra, warns when the route would arrive
 * late and wires the take button. onCreateOptionsMenu adds one hidden item per action, and
 * onPrepareOptionsMenu reveals those allowed for the order's current state. While resumed, a local
 * broadcast receiver calls refreshView, which re-reads the order, fills the detail rows and
 * invalidates the menu so the visible actions follow the new state.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.controller.action.order.ChangeOrderStateAction;
import com.pelvalin.taxi.client.controller.action.order.OnEndActionListener;
import com.pelvalin.taxi.client.controller.action.order.OrderAction;
import com.pelvalin.taxi.client.controller.action.order.OrderActionFactory;
import com.pelvalin.taxi.client.controller.action.order.TakeOrderAction;
import com.pelvalin.taxi.client.infrastructure.FormatUtil;
import com.pelvalin.taxi.client.map.Router;
import com.pelvalin.taxi.client.model.CarClass;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderState;
import com.google.common.collect.Lists;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Minutes;

public class OrderActivity extends BaseFragmentActivity {
    private final OrderRepository orderRepository = Application.getInstance().getApiFacade().getOrderRepository();
    private final OrderActionFactory orderActionFactory = new OrderActionFactory(
            Application.getInstance().getApiFacade(),
            Application.getInstance().getOrderServices()
    );

    private Order order;
    private Button takeOrderButton;

    /**
     * Shows a toast and finishes the activity when the order is null, returning false; finish()
     * does not stop the calling method, so each caller must return at once on false.
     */
    private boolean checkOrder(Order order) {
        if (null == order) {
            Toast.makeText(this, getString(R.string.invalid_order), Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order);

        // A missing extra gives id 0, and the result of looking that up still goes through
        // checkOrder.
        order = orderRepository.getById(getIntent().getIntExtra("com.pelvalin.taxi.extra.ORDER", 0));
        if (!checkOrder(order)) return;

        Router.Route route = order.getRoute();
        if (route != null && order.getServeDate() != null) {
            // A serve date already in the past gives a negative value here, which makes
            // minutesLate larger.
            long minutesToServe = Minutes.minutesBetween(DateTime.now(), order.getServeDate()).getMinutes();
            long minutesByRoute = Duration.standardSeconds(route.getDurationSeconds()).getStandardMinutes();

            // Warn when the route needs more than three minutes beyond the time left until serving
            long minutesLate = minutesByRoute - minutesToServe;
            // Example: serving in 10 minutes and a 15-minute route gives 5, so the warning shows;
            // a 13-minute route gives 3, which does not.
            if (minutesLate > 3) {
                findViewById(R.id.order_late).setVisibility(View.VISIBLE);
            }
        }

        setTitle(order.getFromAddress());

        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());

        // Kept in a field because refreshView toggles its visibility on each refresh.
        takeOrderButton = (Button) findViewById(R.id.take_order);
        // The lambda reads the order field when clicked, so it uses the id of the most recently
        // refreshed order, and it closes the screen once the take action ends.
        takeOrderButton.setOnClickListener(v ->
                new TakeOrderAction(Application.getInstance().getApiFacade()).execute(
                        OrderActivity.this,
                        order.getId(),
                        () -> finish()
                ));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order, menu);

        menu.findItem(R.id.menu_open_map).setOnMenuItemClickListener(item -> {
            startActivity(new Intent(this, OrderMapActivity.class));
            return true;
        });

        // Each action becomes an item keyed by the action's id, starting hidden and never in the
        // action bar; onPrepareOptionsMenu later shows items by that id.
        for (final OrderAction orderAction : orderActionFactory.createActions()) {
            final MenuItem menuItem = menu.add(0, orderAction.getId(), 0, orderAction.getTitle());
            menuItem.setOnMenuItemClickListener(item -> {
                // Only state-changing actions close the screen when they end; other actions get a
                // null listener and the screen stays open.
                OnEndActionListener onEnd = orderAction instanceof ChangeOrderStateAction ? () -> finish() : null;
                orderAction.execute(OrderActivity.this, order.getId(), onEnd);
                return true;
            });
            // The action's icon is a theme attribute, resolved against the current theme; the
            // TypedArray is recycled once the drawable has been read.
            TypedArray drawables = obtainStyledAttributes(new int[] {orderAction.getIcon()});
            menuItem.setIcon(drawables.getDrawable(0));
            drawables.recycle();

            menuItem.setVisible(false);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Registered only between onResumeFragments and onPause, so updates that arrive while paused
     * are picked up by the refresh on resume.
     */
    private final BroadcastReceiver ordersUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(ordersUpdated);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items are only switched to visible here. For an order that is not the driver's own, just
        // the send-message and take-order actions are shown.
        Iterable<Integer> ourActionIds = orderActionFactory.getIdsByOrderState(order.getOrderState());

        for (int id : ourActionIds) {
            if (order.isMine()
                    || id == R.id.order_action_send_message
                    || id == R.id.order_action_take_order) {
                menu.findItem(id).setVisible(true);
            }
        }

        return true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Refreshing before registering makes the view current on resume; later changes arrive
        // through the receiver.
        refreshView();

        LocalBroadcastManager.getInstance(this).registerReceiver(ordersUpdated,
                new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS"));
    }

    private void refreshView() {
        // Re-reads by id instead of trusting the cached object; if the order is gone, checkOrder
        // closes the screen.
        Order freshOrder = orderRepository.getById(order.getId());
        if (!checkOrder(freshOrder)) return;
        order = freshOrder;

        // Each optional row is set to visible only when its data is present; otherwise it keeps
        // the visibility it already has.
        if (order.getServeDate() != null) {
            findViewById(R.id.row_time_and_date).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.order_time)).setText(FormatUtil.getOrderTimeFormatter().print(order.getServeDate()));
            ((TextView) findViewById(R.id.order_date)).setText(FormatUtil.getOrderDateFormatter().print(order.getServeDate()));
        }
        // Free orders get no state row; the take button shown at the end covers that case.
        if (order.getOrderState() != null && order.getOrderState() != OrderState.Free) {
            findViewById(R.id.row_order_state).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.order_state)).setText(order.getOrderState().getLabel());
        }
        if (StringUtils.isNotBlank(order.getFromAddress())) {
            findViewById(R.id.row_from_address).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.from_address)).setText(order.getFromAddress());
        }
        if (StringUtils.isNotBlank(order.getComment())) {
            findViewById(R.id.row_comment).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.comment)).setText(order.getComment());
        }
        if (StringUtils.isNotBlank(order.getDriverComment())) {
            findViewById(R.id.row_driver_comment).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.driver_comment)).setText(order.getDriverComment());
        }
        if (StringUtils.isNotBlank(order.getToAddress())) {
            findViewById(R.id.row_to_address).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.to_address)).setText(order.getToAddress());
        }
        // Always shown; labels are joined with a comma, so classes labelled A and B display as "A,
        // B", and an empty list gives empty text.
        findViewById(R.id.row_order_class).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.order_class)).setText(
                StringUtils.join(Lists.transform(order.getCarClasses(), CarClass::getLabel), ", "));

        if (StringUtils.isNotBlank(order.getClientName())) {
            findViewById(R.id.row_client_name).setVisibility(View.VISIBLE);
            TextView clientName = (TextView) findViewById(R.id.client_name);
            clientName.setText(order.getClientName());
            clientName.setVisibility(View.VISIBLE);
        }

        TextView clientType = (TextView) findViewById(R.id.client_type);
        // Cashless orders show the client type, or the generic cashless label when it is empty.
        // Other orders show the type only when it is not blank, and their compound drawables are
        // cleared, so only cashless orders keep an icon.
        if (order.isCashless()) {
            clientType.setText(StringUtils.isEmpty(order.getClientType()) ? getString(R.string.cashless) : order.getClientType());
            clientType.setVisibility(View.VISIBLE);
        } else if (StringUtils.isNotBlank(order.getClientType())) {
            clientType.setText(order.getClientType());
            clientType.setCompoundDrawables(null, null, null, null);
            clientType.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.order_is_now).setVisibility(order.isFuture() ? View.GONE : View.VISIBLE);

        // Makes onPrepareOptionsMenu run again so the visible actions match the refreshed state.
        supportInvalidateOptionsMenu();
        takeOrderButton.setVisibility(order.getOrderState() == OrderState.Free ? View.VISIBLE : View.GONE);
    }
}
