package com.pelvalin.taxi.client.infrastructure.geo;

import java.util.function.Supplier;

/**
 * Positions and location providers made up by the tests, in place of the device's GPS.
 */
public final class TestLocations {

    private TestLocations() {
    }

    /**
     * A position at the given point, moving at the given speed in m/s.
     */
    public static LocationProvider.Location at(double latitude, double longitude, double speed) {
        return new LocationProvider.Location() {
            @Override
            public double getLatitude() {
                return latitude;
            }

            @Override
            public double getLongitude() {
                return longitude;
            }

            @Override
            public double getSpeed() {
                return speed;
            }
        };
    }

    /**
     * A provider without listeners whose last location is what the supplier gives at the time.
     */
    public static LocationProvider lastLocation(Supplier<LocationProvider.Location> last) {
        return new LocationProvider() {
            @Override
            public void addListener(Listener listener) {
            }

            @Override
            public void removeListener(Listener listener) {
            }

            @Override
            public Location getLastLocation() {
                return last.get();
            }
        };
    }
}
