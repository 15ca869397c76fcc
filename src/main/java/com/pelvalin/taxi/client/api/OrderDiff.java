/*
 * Compares an old version of an order (replaced) with its new version (with) field by field. Text
 * fields are compared with the null-safe StringUtils.equals, so two nulls count as unchanged.
 * orderChanged groups the content checks, and the order state is compared separately in
 * orderStateChanged.
 */
package com.pelvalin.taxi.client.api;

import com.pelvalin.taxi.client.model.Order;

import org.apache.commons.lang3.StringUtils;

public class OrderDiff {

    private final Order replaced;
    private final Order with;

    public OrderDiff(Order replaced, Order with) {
        this.replaced = replaced;
        this.with = with;
    }

    public boolean commentChanged() {
        return !StringUtils.equals(replaced.getComment(), with.getComment());
    }

    public boolean driverCommentChanged() {
        return !StringUtils.equals(replaced.getDriverComment(), with.getDriverComment());
    }

    public boolean fromAddressChanged() {
        return !StringUtils.equals(replaced.getFromAddress(), with.getFromAddress());
    }

    public boolean isCashlessChanged() {
        return replaced.isCashless() != with.isCashless();
    }

    /**
     * Does not look at the order state, so a change of state alone returns false here.
     */
    public boolean orderChanged() {
        return orderDateChanged() ||
                toAddressChanged() ||
                fromAddressChanged() ||
                driverCommentChanged() ||
                commentChanged() ||
                isCashlessChanged();
    }

    /**
     * Null-safe date check: null to a date is a change, a date to null is also a change because
     * equals(null) is false, and null to null is unchanged.
     */
    public boolean orderDateChanged() {
        return (replaced.getServeDate() != null && !replaced.getServeDate().equals(with.getServeDate())) ||
                (replaced.getServeDate() == null && with.getServeDate() != null);
    }

    public boolean orderStateChanged() {
        return replaced().getOrderState() != with.getOrderState();
    }

    public Order replaced() {
        return replaced;
    }

    public boolean toAddressChanged() {
        return !StringUtils.equals(replaced.getToAddress(), with.getToAddress());
    }

    public Order with() {
        return with;
    }

}
