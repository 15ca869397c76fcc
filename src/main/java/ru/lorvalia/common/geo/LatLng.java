/*
 * Holds a latitude and longitude set once in the constructor, with no range check on the values
 * given.
 */
package ru.lorvalia.common.geo;

/**
 * An immutable point in degrees.
 */
public class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(final double latitude, final double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

}
