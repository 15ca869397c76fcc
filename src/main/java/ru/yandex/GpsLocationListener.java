/*
 * Feeds GPS fixes, and non-GPS fixes accurate to under 100 m, into the overlay's compass location
 * item, and drives the overlay's handler with message codes. The fixed flag is set by each
 * accepted fix, set from availability by status changes, and cleared by provider loss. When fixed
 * drops, message 1 starts the repeating no-fix job; when it returns, message 1 is cancelled. Each
 * fix posts message 6 to update and repaint, and re-arms message 2 for 20 s. stopTracking nulls
 * the overlay and item, so startTracking must run before further fixes are handled.
 */
package ru.yandex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GpsLocationListener implements LocationListener {

    /**
     * Stays null without fine-location permission. startTracking then requests nothing, and
     * stopTracking leaves fixed as it was.
     */
    private LocationManager locationManager;
    MyLocationOverlay overlay = null;
    CompassLocationItem locationItem;
    private boolean fixed;

    public GpsLocationListener(MyLocationOverlay locationOverlay) {
        overlay = locationOverlay;
        Context ctx = overlay.getContext();
        locationItem = overlay.getCompassLocationItem();
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Reports the provider as temporarily unavailable, which clears fixed and posts message 1.
     */
    public void resetStatus() {
        onStatusChanged(null, LocationProvider.TEMPORARILY_UNAVAILABLE, Bundle.EMPTY);
    }

    public void startTracking(MyLocationOverlay locationOverlay) {
        overlay = locationOverlay;
        locationItem = overlay.getCompassLocationItem();
        if (locationManager != null) {
            try {
                // Asks for GPS updates at most every 500 ms with no minimum distance. The
                // IllegalArgumentException thrown for a provider that doesn't exist is ignored.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    public void stopTracking() {
        if (overlay != null) {
            Handler handler = overlay.getHandler();
            if (handler != null) {
                // Cancels a pending message 2 so the fix-lost job can't run after tracking stops.
                handler.removeMessages(2);
            }
        }

        if (locationManager != null) {
            locationManager.removeUpdates(this);
            fixed = false;
        }
        overlay = null;
        locationItem = null;
    }

    @Override
    public void onLocationChanged(final Location location) {
        if (overlay == null || location == null) {
            return;
        }
        // non-GPS fixes are only used when accurate to 100 m
        if (!LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            if (!(location.hasAccuracy() && location.getAccuracy() < 100)) {
                return;
            }
        }
        Handler handler = overlay.getHandler();


        // On the first fix after fixed was false, this cancels the no-fix loop and starts the
        // compass if it isn't already running.
        if (!fixed && handler != null) {
            handler.removeMessages(1);
            CompassListener cl = overlay.getCompassListener();
            if (cl != null && !cl.isActive()) {
                cl.startListening();
            }
        }

        // setDirection receives the previous point before setGeoPoint replaces it, so this must
        // come first. It is skipped when fixed was false.
        if (fixed) {
            locationItem.setDirection(locationItem.getPoint());
        }
        fixed = true;
        GeoPoint p = new GeoPoint(location.getLatitude(),
                location.getLongitude());

        locationItem.setGeoPoint(p);
        if (!locationItem.isHeadingEnabled()) {
            // Heading is enabled only after the geomagnetic field for this fix is built and read
            // without throwing. On failure it stays off and is tried again on the next fix.
            try {
                new GeomagneticField((float) location.getLatitude(),
                        (float) location.getLongitude(), (float) location.getAltitude(),
                        System.currentTimeMillis()).getDeclination();
                locationItem.setHeadingEnabled(true);
            } catch (Exception e) {
            }
        }

        // m/s to km/h
        locationItem.setSpeed(location.hasSpeed() ? location.getSpeed() * 3.6f : 0.f);
        if (location.hasBearing()) {
            CompassListener cl = overlay.getCompassListener();
            // At 5 km/h or more the GPS bearing is used, and the compass is stopped so it doesn't
            // overwrite it. Below that speed the compass keeps setting the bearing.
            if (locationItem.getSpeed() >= 5.f) {
                if (cl != null && cl.isActive()) {
                    cl.stopListening();
                }
                locationItem.setBearing(location.getBearing());
            }
        }
        locationItem.setFixTime(location.getTime());
        if (handler != null) {
            handler.sendEmptyMessage(6);
        }
        if (handler != null) {
            handler.removeMessages(2);
            // Re-armed on each fix, so message 2 fires only after 20 s pass without a new fix.
            handler.sendEmptyMessageDelayed(2, 20000L);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        fixed = false;
        if (overlay != null) {
            Handler handler = overlay.getHandler();
            // Losing the provider starts the no-fix loop through message 1.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only AVAILABLE counts as fixed. Any other status posts message 1, and AVAILABLE cancels
        // it.
        fixed = (status == LocationProvider.AVAILABLE);
        Handler handler = overlay == null ? null : overlay.getHandler();
        if (handler != null) {
            if (!fixed) {
                handler.sendEmptyMessage(1);
            } else {
                handler.removeMessages(1);
            }
        }
    }
}
