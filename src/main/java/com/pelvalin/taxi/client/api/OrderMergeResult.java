/*
 * Holds the outcome of merging order lists: orders inserted, orders deleted, and OrderDiff pairs
 * of old and new versions. The getters return the live lists, so callers fill them in place.
 */
package com.pelvalin.taxi.client.api;

import com.pelvalin.taxi.client.model.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderMergeResult {

    private final List<Order> inserted = new ArrayList<>();
    private final List<Order> deleted = new ArrayList<>();
    private final List<OrderDiff> diff = new ArrayList<>();

    public List<Order> getDeleted() {
        return deleted;
    }

    public List<OrderDiff> getDiff() {
        return diff;
    }

    public List<Order> getInserted() {
        return inserted;
    }
}
