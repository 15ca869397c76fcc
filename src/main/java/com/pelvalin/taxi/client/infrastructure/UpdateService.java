/*
 * Runs one refresh cycle per call to update: the order list is snapshotted, the driver's state is
 * sent, and the callback compares the snapshot with the refreshed repository. merge splits the two
 * lists into inserted, deleted and changed orders; announce turns that into sounds and queue
 * entries; feedTaximeter sets the taximeter and services from the first own order. The static
 * currentOrder carries the order fed last from one cycle to the next.
 */
package com.pelvalin.taxi.client.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.api.OrderDiff;
import com.pelvalin.taxi.client.api.OrderMergeResult;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.api.response.ResponseCode;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.infrastructure.sound.SoundFactory;
import com.pelvalin.taxi.client.infrastructure.sound.SoundIndication;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderUtils;
import com.pelvalin.taxi.client.model.Taximeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One update cycle: sends the location and the taximeter distances, compares the orders that come
 * back with the previous ones, feeds the queues, sounds, taximeter and widget, and ends with
 * UPDATE_END, after which Application schedules the next cycle.
 */
public class UpdateService {

    /**
     * The driver's current own order, or null. Written on the main thread, read by the screens.
     */
    public static volatile Order currentOrder;

    public static void update(Context context) {
        final Application application = Application.getInstance();
        final ApiFacade apiFacade = application.getApiFacade();
        final Taximeter taximeter = application.getTaximeter();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final LocationProvider.Location location = application.getLocationProvider().getLastLocation();
        // Snapshot taken before sendState; the callback reads the repository again, and the
        // difference between the two is what merge reports.
        final List<Order> previousOrders = apiFacade.getOrderRepository().getAllOrders();

        // Without a last known location, latitude, longitude and speed are all sent as null while
        // the taximeter distances are still sent.
        apiFacade.sendState(
                location != null ? location.getLatitude() : null,
                location != null ? location.getLongitude() : null,
                location != null ? location.getSpeed() : null,
                taximeter.getInTransitDistanceKmCity(),
                taximeter.getInTransitDistanceKmRegion(),
                taximeter.getInTransitDistanceKmWithSpeedLowerThenThresholdSpeed(),
                taximeter.getInTransitDistanceKmWithSpeedHigherThenThresholdSpeed(),
                taximeter.getServeDistanceKmRegion()
        ).response(response -> {
            // On any failure nothing is merged, and the taximeter, services and widget keep their
            // last values.
            if (response.isSuccess()) {
                announce(application, merge(previousOrders, apiFacade.getOrderRepository().getAllOrders()), location);
                feedTaximeter(application, apiFacade.getOrderRepository().getMyFirstOrder());

                int freeOrdersCount = apiFacade.getOrderRepository().getFreeOrdersCount();
                String text = String.valueOf(freeOrdersCount);
                // The third argument marks a count of two digits or more: 9 gives "9" and false,
                // 12 gives "12" and true.
                application.setWidgetData(text, !application.getNewFreeOrdersQueue().isEmpty(), text.length() > 1);
                broadcastManager.sendBroadcast(new Intent("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS"));
            } else if (response.getErrorCode() == ResponseCode.ERROR_CONNECTION) {
                broadcastManager.sendBroadcast(new Intent("com.pelvalin.taxi.client.intent.UPDATE_CONNECTION_ERROR"));
            }
            // Sent after success and after every error code alike, so the next cycle is scheduled
            // even when this one failed.
            broadcastManager.sendBroadcast(new Intent("com.pelvalin.taxi.client.intent.UPDATE_END"));
        });
    }

    /**
     * Matches orders by id. With previous ids 1, 2 and current ids 2, 3, order 3 is inserted,
     * order 1 deleted, and order 2 becomes a diff only if its fields or state changed. A repeated
     * id in current counts as inserted the second time, since the first match already removed it.
     */
    private static OrderMergeResult merge(List<Order> previous, List<Order> current) {
        OrderMergeResult result = new OrderMergeResult();
        Map<Integer, Order> previousById = new HashMap<>();
        for (Order order : previous) {
            previousById.put(order.getId(), order);
        }
        for (Order order : current) {
            Order replaced = previousById.remove(order.getId());
            if (replaced == null) {
                result.getInserted().add(order);
            } else {
                OrderDiff diff = new OrderDiff(replaced, order);
                if (diff.orderChanged() || diff.orderStateChanged()) {
                    result.getDiff().add(diff);
                }
            }
        }
        // Whatever is still in the map had no match, so the deleted list gets the previous
        // versions of those orders.
        result.getDeleted().addAll(previousById.values());
        return result;
    }

    /**
     * New free orders are queued and get a sound chosen by distance; changes to free orders make
     * no sound. For own orders, a field change queues the diff and a state change plays the state
     * sound, so one diff can do both.
     */
    private static void announce(Application application, OrderMergeResult mergeResult, LocationProvider.Location location) {
        SoundFactory sounds = application.getSoundFactory();
        for (Order order : mergeResult.getInserted()) {
            if (order.isMine()) {
                play(application, getStateSound(sounds, order));
            } else {
                application.getNewFreeOrdersQueue().add(order);
                // Counts as not close when either the driver's location or the order's pickup
                // point is missing.
                boolean isClose = location != null && order.getFromLocation() != null && OrderUtils.isOrderCloseTo(
                        location.getLatitude(),
                        location.getLongitude(),
                        order.getFromLocation().getLatitude(),
                        order.getFromLocation().getLongitude()
                );
                play(application, isClose ? sounds.getNewCloseOrderSound() : sounds.getNewOrderSound());
            }
        }
        for (Order order : mergeResult.getDeleted()) {
            play(application, order.isMine() ? sounds.getMyOrderDeletedSound() : sounds.getFreeOrderDeletedSound());
        }
        for (OrderDiff diff : mergeResult.getDiff()) {
            if (diff.with().isMine()) {
                if (diff.orderChanged()) {
                    application.getOrderDiffQueue().add(diff);
                }
                if (diff.orderStateChanged()) {
                    play(application, getStateSound(sounds, diff.with()));
                }
            }
        }
    }

    /**
     * Any state other than these four maps to null, which play then skips silently.
     */
    private static SoundIndication getStateSound(SoundFactory sounds, Order order) {
        switch (order.getOrderState()) {
            case Arriving:
                return sounds.getOrderStateArrivingSound();
            case AtAddress:
                return sounds.getOrderStateAtAddressSound();
            case Notified:
                return sounds.getOrderStateNotifiedSound();
            case InTransit:
                return sounds.getOrderStateInTransitSound();
            default:
                return null;
        }
    }

    private static void play(Application application, SoundIndication sound) {
        if (sound != null) {
            application.getSoundPlayer().play(sound);
        }
    }

    /**
     * Keeps the taximeter in step with one own order. If order 5 was fed last and order 7 arrives,
     * the taximeter is set to Free and the services are cleared before order 7's state is applied;
     * if order 5 arrives again, the services are not cleared.
     */
    private static void feedTaximeter(Application application, Order order) {
        Taximeter taximeter = application.getTaximeter();
        OrderServices orderServices = application.getOrderServices();
        Order fedLast = currentOrder;
        // Written before the null check, so currentOrder becomes null on a cycle with no own
        // order, and the next order is then treated as new.
        currentOrder = order;
        // No own order, or another one than fed last: the ride and the services start afresh.
        if (order == null || fedLast == null || fedLast.getId() != order.getId()) {
            taximeter.setState(Taximeter.State.Free);
            orderServices.clear();
        }
        if (order == null) {
            return;
        }
        switch (order.getOrderState()) {
            case Arriving:
                taximeter.setState(Taximeter.State.Arriving);
                break;
            case AtAddress:
            case Notified:
                taximeter.setState(Taximeter.State.Waiting);
                break;
            case InTransit:
                taximeter.setState(Taximeter.State.InTransit);
                break;
            default:
                taximeter.setState(Taximeter.State.Free);
        }
        taximeter.setTariff(order.getTariff());
        taximeter.setOrderStartTime(order.getTaximeterTime());
        taximeter.setDiscountAbsolute(order.getDiscountAbsolute());
        taximeter.setDiscountRelative(order.getDiscountRelative());
        List<OrderServices.OrderService> services = new ArrayList<>();
        if (order.getServices() != null) {
            for (Order.OrderService service : order.getServices()) {
                services.add(new OrderServices.OrderService(service.getCode(), service.getName(), service.getPrice(), false, false));
            }
        }
        // Services the driver has set aside for this order stay out until the next prepareClose lists them again.
        services.removeAll(orderServices.getNotUsed());
        orderServices.setByDispatcher(services, null);
        // Read after setByDispatcher so the price covers the service list just set.
        taximeter.setOrderServicesPrice(orderServices.getUsedServicesPrice());
    }
}
