/*
 * Wraps LocationManager's GPS updates so a caller gets the latest fix, when it arrived and whether
 * the GPS provider is on, both from getters and through LocationListenerCallback. register checks
 * ACCESS_FINE_LOCATION first. With it granted, register creates the instance, subscribes the inner
 * platform listener, seeds the last known fix and provider state, and passes the instance to
 * RegisterCallback.onSuccess; otherwise it reports the missing permissions. The platform listener
 * routes fixes and provider changes through the two private setters, which store each value and
 * forward it to the callback.
 */
package ru.lorvalia.common.android;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Класс для работы с получением текущей геолокации на базе LocationManager.
 */
public class LocationListener {
    /**
     * Checked both in register and in cancel.
     */
    private static String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
    private final Context context;
    private Location lastKnownLocation;
    /**
     * Wall-clock time when the last update arrived; it stays 0 for the fix seeded in register,
     * because that path sets the location field directly.
     */
    private long lastKnownLocationMillis;
    private LocationListenerCallback callback;
    /**
     * Set at registration from the GPS provider, then by its enabled and disabled events.
     */
    private LocationProviderState locationProviderState;
    private final android.location.LocationListener locationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLastKnownLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            setLocationProviderState(LocationProviderState.Disabled);
        }

        @Override
        public void onProviderEnabled(String provider) {
            setLocationProviderState(LocationProviderState.Enabled);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private LocationListener(Context context) {
        this.context = context;
    }

    public static void register(Context context, RegisterCallback registerCallback, LocationListenerCallback locationListenerCallback) {
        String[] restricted = PermissionChecker.filterNotGranted(permissions, context);
        if (restricted.length == 0) {
            LocationListener instance = new LocationListener(context);
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A minimum time and distance of 0 ask for updates as often as the provider gives
            // them.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, instance.locationListener);
            // Assigned directly, so it may be null when no fix exists yet, and no callback runs
            // for it.
            instance.lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The callback is set before the provider state so that the initial Enabled or
            // Disabled value reaches it through setLocationProviderState.
            instance.callback = locationListenerCallback;
            instance.setLocationProviderState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationProviderState.Enabled : LocationProviderState.Disabled);
            registerCallback.onSuccess(instance);
        } else {
            registerCallback.onPermissionError(restricted);
        }
    }

    /**
     * Stamps the arrival time with the wall clock and passes the fix to the callback, if there is
     * one.
     */
    private void setLastKnownLocation(Location location) {
        this.lastKnownLocation = location;
        this.lastKnownLocationMillis = System.currentTimeMillis();
        if (callback != null) {
            callback.onLocationChanged(location);
        }
    }

    private void setLocationProviderState(LocationProviderState state) {
        this.locationProviderState = state;
        if (callback != null) {
            callback.onLocationProviderStateChanged(state);
        }
    }

    public void cancel() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] restricted = PermissionChecker.filterNotGranted(permissions, context);
        // removeUpdates is called only while the permission is still granted.
        if (restricted.length == 0) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public long getLastKnownLocationMillis() {
        return lastKnownLocationMillis;
    }

    public LocationProviderState getLocationProviderState() {
        return locationProviderState;
    }

    public interface LocationListenerCallback {
        public void onLocationChanged(Location location);

        public void onLocationProviderStateChanged(LocationProviderState locationProviderState);
    }

    public interface RegisterCallback {
        public void onPermissionError(String[] restricted);

        public void onSuccess(LocationListener locationListener);
    }
}
