/*
 * Tracks the extra services on an order as two lists: usages already applied and services still
 * available. Each usage carries an optional custom price and a flag saying whether the dispatcher
 * set it. Dispatcher data arrives through setByDispatcher, which either rebuilds both lists or
 * only adds newly enabled services. The driver moves services between the lists with use and
 * removeUsage. Public methods are synchronized, and the getters return copies, so callers cannot
 * change the internal lists directly.
 */
package com.pelvalin.taxi.client.api;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import ru.lorvalia.common.util.android.SparseArrayUtils;

public class OrderServices {

    private final List<OrderServiceUsage> used = new ArrayList<>();
    private final List<OrderService> notUsed = new ArrayList<>();

    private synchronized void setNotUsed(List<OrderService> notUsed) {
        this.notUsed.clear();
        this.notUsed.addAll(notUsed);
    }

    private synchronized void setUsed(List<OrderServiceUsage> used) {
        this.used.clear();
        this.used.addAll(used);
    }

    public synchronized void clear() {
        used.clear();
        notUsed.clear();
    }

    public synchronized List<OrderService> getNotUsed() {
        return new ArrayList<>(notUsed);
    }

    public synchronized List<OrderServiceUsage> getUsed() {
        return new ArrayList<>(used);
    }

    /**
     * Adds up the effective int price of each usage, so a custom price counts only for editable
     * services.
     */
    public synchronized double getUsedServicesPrice() {
        double result = 0;
        for (OrderServiceUsage serviceUsage: used) {
            result += serviceUsage.getPrice();
        }
        return result;
    }

    /**
     * The usage's service goes back to the not-used list, and any custom price it carried is lost.
     */
    public synchronized void removeUsage(OrderServiceUsage serviceUsage) {
        used.remove(serviceUsage);
        notUsed.add(serviceUsage.getService());
    }

    /**
     * With a disabled list, both lists are rebuilt. Enabled services become dispatcher-set usages
     * and keep any earlier custom price. Disabled services that were in use stay in use but lose
     * the dispatcher flag, and the other disabled services become the not-used list. Usages listed
     * in neither list are dropped. Example: used {1 at custom 150, 3}, enabled [1,2], disabled
     * [3,4] gives used [1 (150, dispatcher), 2 (dispatcher), 3 (not dispatcher)] and not-used [4].
     */
    public synchronized void setByDispatcher(@NonNull List<OrderService> enabled, List<OrderService> disabled) {
        if (disabled != null) {
            // The current usages are indexed by service code. Removing each match after it is used
            // keeps a code that appears in both lists from being turned into two usages.
            SparseArray<OrderServiceUsage> copied = SparseArrayUtils.toSparseArray(used, object -> object.getService().getCode());
            List<OrderServiceUsage> updatedUsages = new ArrayList<>();

            for (OrderService service: enabled) {
                OrderServiceUsage usage = copied.get(service.getCode());
                if (usage != null) {
                    updatedUsages.add(new OrderServiceUsage(service, usage.getCustomPrice(), true));
                    copied.remove(service.getCode());
                } else {
                    updatedUsages.add(new OrderServiceUsage(service, true));
                }
            }

            List<OrderService> unused = new ArrayList<>();
            for (OrderService service: disabled) {
                OrderServiceUsage usage = copied.get(service.getCode());
                if (usage != null) {
                    updatedUsages.add(new OrderServiceUsage(service, usage.getCustomPrice(), false));
                    copied.remove(service.getCode());
                } else {
                    unused.add(service);
                }
            }

            setNotUsed(unused);
            setUsed(updatedUsages);
        } else {
            // Without a disabled list this is only a merge: enabled services not already in use
            // are added, while existing usages, their prices and their flags stay as they are.
            for (OrderService service: enabled) {
                if (!Iterables.tryFind(used, object -> object.getService().getCode() == service.getCode()).isPresent()) {
                    // Marked as set by the dispatcher, since it comes from the dispatcher's
                    // enabled list.
                    used.add(new OrderServiceUsage(service, true));
                    // Removal from the not-used list is by code, so an added service never stays
                    // in both lists.
                    Iterables.removeIf(notUsed, object -> (object.getCode() == service.getCode()));
                }
            }
        }
    }

    /**
     * The index refers to the current order of the not-used list, as returned by getNotUsed; an
     * index out of range throws IndexOutOfBoundsException.
     */
    public synchronized OrderServiceUsage use(int index) {
        return use(notUsed.get(index));
    }

    public synchronized OrderServiceUsage use(OrderService service) {
        return use(service,null);
    }

    /**
     * Driver-added usage, so setByDispatcher is false. Removal from the not-used list relies on
     * OrderService.equals, which compares codes only.
     */
    public synchronized OrderServiceUsage use(OrderService service, Integer customPrice) {
        OrderServiceUsage usage = new OrderServiceUsage(service, customPrice, false);
        used.add(usage);
        notUsed.remove(service);
        return usage;
    }

    public static class OrderService {
        private int code;
        private String name;
        private int price;
        private boolean isEditable;
        private boolean isDeletable;

        public OrderService(int code, String name, int price, boolean isEditable, boolean isDeletable) {
            this.code = code;
            this.name = name;
            this.price = price;
            this.isEditable = isEditable;
            this.isDeletable = isDeletable;
        }

        /**
         * Equality and the hash code depend only on code. Two services with the same code but a
         * different name or price are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OrderService that = (OrderService) o;

            return code == that.code;

        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public int getPrice() {
            return price;
        }

        @Override
        public int hashCode() {
            return code;
        }

        public boolean isDeletable() {
            return isDeletable;
        }

        public boolean isEditable() {
            return isEditable;
        }
    }

    public static class OrderServiceUsage {
        private OrderService service;
        /**
         * A null customPrice means the service's own price applies.
         */
        private Integer customPrice;
        private boolean setByDispatcher;

        public OrderServiceUsage(@NonNull OrderService service) {
            this(service, false);
        }

        public OrderServiceUsage(@NonNull OrderService service, Integer customPrice, boolean setByDispatcher) {
            this.service = service;
            this.customPrice = customPrice;
            this.setByDispatcher = setByDispatcher;
        }

        public OrderServiceUsage(@NonNull OrderService service, boolean setByDispatcher) {
            this.service = service;
            this.setByDispatcher = setByDispatcher;
        }

        public OrderServiceUsage(@NonNull OrderServiceUsage copy) {
            this.service = copy.service;
            this.customPrice = copy.customPrice;
            this.setByDispatcher = copy.setByDispatcher;
        }

        public Integer getCustomPrice() {
            return customPrice;
        }

        /**
         * A custom price counts only when the service is editable: with price 100 and custom price
         * 150, an editable service yields 150 and a non-editable one yields 100.
         */
        public int getPrice() {
            return customPrice != null && service.isEditable() ? customPrice : service.getPrice();
        }

        public OrderService getService() {
            return service;
        }

        /**
         * The boxed Integer is unboxed, so values are compared. This can be true for a
         * non-editable service even though getPrice ignores the custom price there.
         */
        public boolean isPriceChanged() {
            return customPrice != null && customPrice != service.getPrice();
        }

        public boolean isSetByDispatcher() {
            return setByDispatcher;
        }

        public void setCustomPrice(Integer customPrice) {
            this.customPrice = customPrice;
        }
    }
}
