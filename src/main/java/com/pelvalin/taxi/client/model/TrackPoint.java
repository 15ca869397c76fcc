package com.pelvalin.taxi.client.model;

import org.joda.time.DateTime;

/**
 * One location sample of the taximeter track, tagged with the taximeter state at that moment.
 * Speed is in m/s.
 */
public class TrackPoint {

    private final Taximeter.State state;
    private final double latitude;
    private final double longitude;
    private final double speed;
    private final DateTime time;

    public TrackPoint(Taximeter.State state, double latitude, double longitude, double speed, DateTime time) {
        this.state = state;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.time = time;
    }

    public Taximeter.State getState() {
        return state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }
}
