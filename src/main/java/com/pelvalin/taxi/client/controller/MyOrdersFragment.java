/*
 * Lists the user's orders and shows buttons for actions on the user's first order. onCreateView
 * creates one hidden button per action from OrderActionFactory. refreshOrderActions then shows
 * exactly those buttons whose ids the factory allows for that order's state. On resume, and on
 * each local UPDATE_SUCCESS broadcast while resumed, both the buttons and the list are rebuilt
 * from the repository. Row taps and long presses go to the host activity.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.controller.action.order.OrderAction;
import com.pelvalin.taxi.client.controller.action.order.OrderActionFactory;
import com.pelvalin.taxi.client.controller.adapter.MyOrdersAdapter;
import com.pelvalin.taxi.client.model.Order;

import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class MyOrdersFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * The host activity must implement this; the cast in onCreateView throws ClassCastException
     * otherwise.
     */
    public interface MainTabActivity {
        void showOrder(Order order);
        void showOrderDetails(Order order);
    }

    private MainTabActivity mainTabActivity;
    private FlowLayout orderActionsView;

    private final OrderRepository orderRepository = Application.getInstance().getApiFacade().getOrderRepository();
    private final OrderActionFactory orderActionFactory = new OrderActionFactory(Application.getInstance().getApiFacade(), Application.getInstance().getOrderServices());

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list view exists only after onCreateView has returned, so the long-click listener is
        // attached here.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_orders, container, false);

        mainTabActivity = (MainTabActivity)getActivity();
        orderActionsView = (FlowLayout)view.findViewById(R.id.order_actions);
        for (final OrderAction action : orderActionFactory.createActions()) {
            final Button button = (Button)inflater.inflate(R.layout.order_action, orderActionsView, false);
            // The action id doubles as the view id, which refreshOrderActions matches against the
            // allowed ids.
            button.setId(action.getId());
            button.setVisibility(View.GONE);
            button.setText(action.getTitle());
            // The first order is looked up at click time, so the action runs on whichever order is
            // first when the button is pressed.
            button.setOnClickListener(v -> action.execute(getActivity(), orderRepository.getMyFirstOrder().getId()));
            orderActionsView.addView(button);
        }

        return view;
    }

    private void refreshOrderActions() {
        final Order order = orderRepository.getMyFirstOrder();
        // With no order, actionIds stays null and every button is hidden.
        final Set<Integer> actionIds = order != null ? orderActionFactory.getIdsByOrderState(order.getOrderState()) : null;
        for (int i = 0; i < orderActionsView.getChildCount(); i++) {
            final View view = orderActionsView.getChildAt(i);
            if (actionIds != null && actionIds.contains(view.getId())) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View convertView, int position, long id) {
        Order selectedOrder = (Order)getListView().getItemAtPosition(position);

        if (mainTabActivity != null) {
            mainTabActivity.showOrderDetails(selectedOrder);
        }

        // Returning true consumes the long press, so onListItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mainTabActivity != null) {
            mainTabActivity.showOrder((Order) l.getItemAtPosition(position));
        }
    }

    private final BroadcastReceiver ordersUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                refreshOrderActions();
                refreshView();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ordersUpdated);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOrderActions();
        refreshView();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ordersUpdated, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS"));
    }

    /**
     * A new adapter would reset the scroll position, so the first visible position and its pixel
     * offset are saved first and restored afterwards. For example, if row 5 is first and sits 20
     * px above the top, firstTop is -20 and the list returns to that spot.
     */
    public void refreshView() {
        ListView listView = getListView();

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        View firstVisibleView = listView.getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int firstTop = firstVisibleView != null ? firstVisibleView.getTop() : 0;

        List<Order> orders = orderRepository.getMyOrders();
        setListAdapter(new MyOrdersAdapter(getActivity(), R.layout.my_orders_row, orders));

        listView.setSelectionFromTop(firstVisiblePosition, firstTop);
    }
}
