/*
 * Keeps the current orders in memory, keyed by order id, and answers the OrderRepository queries
 * from them. Each query turns the map into a list, filters that list in place by state, pickup
 * location or ownership, and usually sorts it by serve date. In most queries "my" orders simply
 * means every order whose state is not Free; getMyNotConfirmedOrders instead uses isMine.
 * setOrders replaces the whole set, and every method synchronizes on the repository, so a query
 * never sees a set that is only half replaced.
 */
package com.pelvalin.taxi.client.api;

import android.util.SparseArray;

import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderState;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import ru.lorvalia.common.util.android.SparseArrayUtils;

public class MemoryOrderRepository implements OrderRepository {

    /**
     * Keyed by Order.getId(), so two orders with the same id cannot both be kept.
     */
    private final SparseArray<Order> orders = new SparseArray<>();

    /**
     * Sorts in ascending serve-date order, earliest first; Collections.sort is stable, so orders
     * with equal dates keep their relative order.
     */
    private void sortByDate(List<Order> orders) {
        Collections.sort(orders, (lhs, rhs) -> lhs.getServeDate().compareTo(rhs.getServeDate()));
    }

    @Override
    public synchronized List<Order> getAllOrders() {
        return SparseArrayUtils.toList(orders);
    }

    public synchronized Order getById(int id) {
        return orders.get(id);
    }

    public synchronized List<Order> getFreeLocatedOrders() {
        List<Order> orders = getAllOrders();
        CollectionUtils.filter(orders, object ->
                ((Order) object).getFromLocation() != null &&
                        ((Order) object).getOrderState() == OrderState.Free);
        sortByDate(orders);
        return orders;
    }

    public synchronized List<Order> getFreeOrders() {
        List<Order> orders = getAllOrders();
        CollectionUtils.filter(orders, object -> ((Order) object).getOrderState() == OrderState.Free);
        sortByDate(orders);
        return orders;
    }

    public synchronized int getFreeOrdersCount() {
        return CollectionUtils.countMatches(getAllOrders(), object ->
                ((Order) object).getOrderState() == OrderState.Free);
    }

    public synchronized List<Order> getLocatedOrders() {
        List<Order> orders = getAllOrders();
        CollectionUtils.filter(orders, object -> ((Order) object).getFromLocation() != null);
        sortByDate(orders);
        return orders;
    }

    /**
     * Returns the earliest-served order that is not Free, or null when there is none.
     */
    public synchronized Order getMyFirstOrder() {
        List<Order> list = getMyOrders();
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized List<Order> getMyLocatedOrders() {
        List<Order> orders = getAllOrders();
        CollectionUtils.filter(orders, object -> ((Order) object).getFromLocation() != null &&
                ((Order) object).getOrderState() != OrderState.Free);
        sortByDate(orders);
        return orders;
    }

    @Override
    public synchronized List<Order> getMyNotConfirmedOrders() {
        List<Order> orders = getAllOrders();
        // Unlike the other queries, this result is not sorted, and ownership comes from isMine
        // rather than from the order state.
        CollectionUtils.filter(orders, object -> ((Order)object).isMine() && !((Order)object).isConfirmed());
        return orders;
    }

    @Override
    public synchronized List<Order> getMyOrders() {
        List<Order> orders = getAllOrders();
        CollectionUtils.filter(orders, object -> ((Order) object).getOrderState() != OrderState.Free);
        sortByDate(orders);
        return orders;
    }

    public synchronized void setOrders(List<Order> newOrders){
        // The map is cleared first so that orders missing from newOrders disappear. A null list
        // leaves the repository empty, and when ids repeat, the later order wins.
        orders.clear();
        if (newOrders != null) {
            for (Order order: newOrders){
                orders.put(order.getId(), order);
            }
        }
    }

}
