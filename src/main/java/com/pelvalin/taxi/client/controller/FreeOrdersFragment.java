/*
 * Lists the free orders from the API's order repository and hands a tapped order to the host
 * activity: a plain click goes to showOrder and a long click to showOrderDetails. The list is
 * rebuilt on resume and on each update-success broadcast received while the fragment is resumed.
 * Each rebuild keeps the user's scroll position.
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
import android.widget.ListView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.controller.adapter.FreeOrdersAdapter;
import com.pelvalin.taxi.client.model.Order;

public class FreeOrdersFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    private MainTabActivity mainTabActivity;
    /**
     * Repository taken from the API facade when the fragment object is constructed; each refresh
     * reads its current free-order list.
     */
    private OrderRepository orderRepository = Application.getInstance().getApiFacade().getOrderRepository();

    /**
     * Saves the first visible row and its pixel offset, replaces the adapter, then restores both.
     * For example, with row 5 first and its top at -20, row 5 is again placed 20 px above the
     * list's top edge. With no visible child, the offset is 0.
     */
    private void refreshView() {
        ListView listView = getListView();
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        setListAdapter(
                new FreeOrdersAdapter(
                        getActivity(),
                        R.layout.free_orders_row,
                        orderRepository.getFreeOrders()
                )
        );

        listView.setSelectionFromTop(index, top);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement MainTabActivity, otherwise this cast throws
        // ClassCastException when the view is created.
        mainTabActivity = (MainTabActivity) getActivity();

        return inflater.inflate(R.layout.orders, container, false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Order order = (Order) getListView().getItemAtPosition(position);

        if (mainTabActivity != null) {
            mainTabActivity.showOrderDetails(order);
        }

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
            // A broadcast arriving when the fragment is not resumed is skipped; onResume refreshes
            // the list anyway.
            if (isResumed()) {
                refreshView();
            }
        }
    };

    /**
     * The receiver is removed before the base class pauses, so no refresh can start on a paused
     * fragment.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ordersUpdated);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is refreshed before the receiver is registered, so it is current even if no
        // broadcast arrives.
        refreshView();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                ordersUpdated,
                new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS")
        );
    }

    /**
     * Callbacks the host activity provides for opening an order or its details.
     */
    public interface MainTabActivity {
        void showOrder(Order order);

        void showOrderDetails(Order order);
    }
}
