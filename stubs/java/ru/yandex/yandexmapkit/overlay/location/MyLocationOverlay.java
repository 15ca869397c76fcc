// Stand-in for the map library's missing MyLocationOverlay: the own GPS location as a dot.
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.CellWifiListener;
import ru.yandex.CompassListener;
import ru.yandex.CompassLocationItem;
import ru.yandex.GpsLocationListener;
import ru.yandex.LocationItemRenderer;
import ru.yandex.OverlayHandler;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * GpsLocationListener feeds the item and posts to OverlayHandler, which calls
 * updateMyLocation(true) after each fix: the item becomes visible and the listeners are told. The
 * item stays hidden until the first fix.
 */
public class MyLocationOverlay extends Overlay {
    private static final int DOT_SIZE_DP = 16;
    private static final int DOT_COLOR = 0xFF2979FF;

    private final CompassLocationItem myLocationItem;
    private final Handler handler;
    private final List listeners = new ArrayList();
    private final Job idleJob = new Job();
    private GpsLocationListener gpsLocationListener;
    private CellWifiListener cellWifiListener;
    private boolean enabled;

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
        setPriority((byte) 0x7e);
        int size = (int) (DOT_SIZE_DP * getContext().getResources().getDisplayMetrics().density);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        dot.getPaint().setColor(DOT_COLOR);
        myLocationItem = new CompassLocationItem(new GeoPoint(), dot);
        addOverlayItem(myLocationItem);
        setIRender(new LocationItemRenderer());
        handler = new OverlayHandler(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setTracking(enabled);
    }

    /**
     * Starts or stops the GPS updates of an enabled overlay; MapView stops them while it is off
     * the window. A new listener is made on each start, so a permission granted meanwhile counts.
     */
    public void setTracking(boolean tracking) {
        if (gpsLocationListener != null) {
            gpsLocationListener.stopTracking();
            gpsLocationListener = null;
            handler.removeMessages(1);
        }
        if (tracking && enabled) {
            gpsLocationListener = new GpsLocationListener(this);
            gpsLocationListener.startTracking(this);
        }
    }

    public void addMyLocationListener(OnMyLocationListener listener) {
        listeners.add(listener);
    }

    public MyLocationItem getMyLocationItem() {
        return myLocationItem;
    }

    public void findMe() {
        if (myLocationItem.isVisible()) {
            getMapController().setPositionAnimationTo(myLocationItem.getGeoPoint());
        }
    }

    /**
     * Called by OverlayHandler: fix is true after a new location fix.
     */
    public void updateMyLocation(boolean fix) {
        if (fix) {
            myLocationItem.setVisible(true);
            for (Object listener : listeners) {
                ((OnMyLocationListener) listener).onMyLocationChange(myLocationItem);
            }
        }
    }

    public Context getContext() {
        return getMapController().getContext();
    }

    public CompassLocationItem getCompassLocationItem() {
        return myLocationItem;
    }

    public void repaint() {
        getMapController().notifyRepaint();
    }

    /** No compass in the stand-in. */
    public CompassListener getCompassListener() {
        return null;
    }

    public Job getFixLostJob() {
        return idleJob;
    }

    public Job getNoFixJob() {
        return idleJob;
    }

    public Handler getHandler() {
        return handler;
    }

    /** Work OverlayHandler runs when the fix is lost or still missing; none here. */
    public static class Job {
        public void run() {
        }
    }

    public static void a(MyLocationOverlay overlay) {
    }

    public static CellWifiListener getCellWifiListener(MyLocationOverlay overlay) {
        return overlay.cellWifiListener;
    }

    public static void setCellWifiListener(MyLocationOverlay overlay, CellWifiListener listener) {
        overlay.cellWifiListener = listener;
    }
}
