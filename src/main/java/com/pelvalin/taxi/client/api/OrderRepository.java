/*
 * Query interface over the client's known orders: all orders, one by id, free ones, ones with a
 * pickup location, and the driver's own.
 */
package com.pelvalin.taxi.client.api;

import com.pelvalin.taxi.client.model.Order;

import java.util.List;

public interface OrderRepository {

    List<Order> getAllOrders();
    Order getById(int id);

    List<Order> getFreeLocatedOrders();
    List<Order> getFreeOrders();
    int getFreeOrdersCount();

    List<Order> getLocatedOrders();

    Order getMyFirstOrder();
    List<Order> getMyLocatedOrders();
    List<Order> getMyNotConfirmedOrders();
    List<Order> getMyOrders();
}
