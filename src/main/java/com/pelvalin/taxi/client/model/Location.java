package com.pelvalin.taxi.client.model;

/**
 * A point of an order, such as its pickup or destination. Filled by Gson from the server reply.
 */
public class Location {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
