/*
 * Source of positions with latitude, longitude and speed; listeners are added and removed, and
 * getLastLocation reads the latest one directly.
 */
package com.pelvalin.taxi.client.infrastructure.geo;

public interface LocationProvider {

    public static interface Location {
        double getLatitude();
        double getLongitude();
        double getSpeed();
    }

    public static interface Listener {
        void onLocationChanged(Location location);
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
    Location getLastLocation();
}
