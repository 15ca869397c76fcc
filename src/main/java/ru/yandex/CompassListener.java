/*
 * Turns orientation-sensor readings into the bearing of the overlay's location item, corrected for
 * the screen's rotation, and then asks the overlay's handler to repaint. startListening registers
 * for the first orientation sensor and marks the listener active; stopListening unregisters only
 * while active. GpsLocationListener starts it on the first fix and stops it once GPS speed
 * supplies the bearing. Sensor events are handled at most once per 500 ms.
 */
package ru.yandex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class CompassListener implements SensorEventListener {
    private WindowManager windowManager;
    private SensorManager sensorManager;
    private MyLocationOverlay overlay;
    private long lastUpdate = 0;

    private boolean active = false;

    public CompassListener(MyLocationOverlay overlay) {
        this.overlay = overlay;
        Context context = this.overlay.getContext();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    boolean isActive() {
        return active;
    }

    /**
     * active is set even when there is no sensor manager or registration throws, so isActive
     * reflects that this method was called, not that events will arrive.
     */
    public void startListening() {
        try {
            if (sensorManager != null) {
                List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                if (sensors != null) {
                    // Only the first listed orientation sensor is used. An empty list makes get(0)
                    // throw, which the catch below ignores.
                    sensorManager.registerListener(this, sensors.get(0),
                            SensorManager.SENSOR_DELAY_UI);
                }
            }
        } catch (Exception e) {
        }
        active = true;
    }


    public void stopListening() {
        if (sensorManager != null && active) {
            sensorManager.unregisterListener(this);
        }
        active = false;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent ev) {
        Sensor sensor = ev.sensor;
        long now = System.currentTimeMillis();
        // at most one update every 500 ms
        if (now - lastUpdate < 500) {
            return;
        } else {
            lastUpdate = now;
        }

        if (sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float angle = 0;
            // The display rotation adds a fixed offset so the bearing follows the screen rather
            // than the device's natural axis; any unlisted value counts as 0.
            switch (windowManager.getDefaultDisplay().getOrientation()) {
                case Surface.ROTATION_180:
                    angle = 180;
                    break;
                case Surface.ROTATION_270:
                    angle = 270;
                    break;
                case Surface.ROTATION_90:
                    angle = 90;
                    break;
                case Surface.ROTATION_0:
                    angle = 0;
                    break;
                default:
                    angle = 0;
                    break;
            }
            MyLocationItem item = overlay.getMyLocationItem();
            if (item != null) {
                // values[0] is the sensor's azimuth in degrees. For example, azimuth 300 with the
                // screen at ROTATION_90 gives (300 + 90) % 360 = 30.
                item.setBearing((ev.values[0] + angle) % 360);
                Handler handler = overlay.getHandler();
                if (handler != null) {
                    // OverlayHandler answers message 7 by calling repaint on the overlay.
                    handler.sendEmptyMessage(7);
                }
            }
        }
    }

}
