/*
 * Static helper, abstract so it cannot be instantiated, that decides whether a driver's
 * coordinates and an order's coordinates lie within a fixed distance of each other.
 */
package com.pelvalin.taxi.client.model;

import ru.lorvalia.common.geo.GeoUtils;

public abstract class OrderUtils {

    private static final int CLOSE_ORDER_METERS = 4000;

    /**
     * Проверка близости водителя к адресу заказа
     */
    public static boolean isOrderCloseTo(
            double driverLocationLatitude,
            double driverLocationLongitude,
            double orderLocationLatitude,
            double orderLocationLongitude
    ) {
        // The comparison is strict, so a distance of exactly 4000 does not count as close.
        return GeoUtils.distanceMeters(
                driverLocationLatitude,
                driverLocationLongitude,
                orderLocationLatitude,
                orderLocationLongitude
        ) < CLOSE_ORDER_METERS;
    }
}
