/*
 * Response for preparing to close an order. It lists the order's services and the minutes spent in
 * transit. The getters split the services into selected and not-selected lists by each service's
 * public selected flag, so the split reflects any flag changes made after the response was built.
 */
package com.pelvalin.taxi.client.api.response;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrepareCloseOrderResponse extends ApiResponse {

    private List<OrderService> services;
    private int minutesInTransit;

    public int getMinutesInTransit() {
        return minutesInTransit;
    }

    /**
     * Builds a new list on each call. Together with getSelectedServices, it puts each service in
     * exactly one of the two lists. Example: services A (selected) and B (not) give [B] here and
     * [A] there.
     */
    @NonNull
    public List<OrderService> getNotSelectedServices() {
        List<OrderService> res = new ArrayList<>();

        for (OrderService s : this.getServices()) {
            if (!s.selected) {
                res.add(s);
            }
        }
        return res;
    }

    @NonNull
    public List<OrderService> getSelectedServices() {
        List<OrderService> res = new ArrayList<>();

        for (OrderService s : this.getServices()) {
            if (s.isSelected()) {
                res.add(s);
            }
        }
        return res;
    }

    @NonNull
    public List<OrderService> getServices() {
        // Never returns null: a missing list becomes an immutable empty list. Otherwise the stored
        // list itself is returned, so changes to it change this response.
        return services == null ? Collections.<OrderService>emptyList() : services;
    }

    /**
     * One service on the order. Only name and code have setters, and selected is a public field
     * that can be changed directly.
     */
    public static class OrderService {

        private int id;
        private String name;
        private boolean deletable;
        private boolean editable;
        private int price;
        private int code;
        /**
         * Both partition methods read this flag, one directly and one through isSelected, so the
         * two methods always agree.
         */
        public boolean selected;

        public int getCode() {
            return code;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getPrice() {
            return price;
        }

        public boolean isDeletable() {
            return deletable;
        }

        public boolean isEditable() {
            return editable;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
