/*
 * Route lookup between two latitude/longitude points; a Route reports total distance in meters,
 * duration in seconds, and the points of its line.
 */
package com.pelvalin.taxi.client.map;

import java.util.List;

public interface Router {

    public static interface Route {
        public static interface Point {
            double getLatitude();

            double getLongitude();
        }

        int getDistanceMeters();

        int getDurationSeconds();

        List<Point> getPoints();

    }

    Route getRoute(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude);
}
