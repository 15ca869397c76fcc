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
 * GpsLocationListener feeds the item and posts to OverlayHandler, which calls a(true) after each
 * fix: the item becomes visible and the listeners are told. The item stays hidden until the first
 * fix.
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
        int size = (int) (DOT_SIZE_DP * c().getResources().getDisplayMetrics().density);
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
    public void a(boolean fix) {
        if (fix) {
            myLocationItem.setVisible(true);
            for (Object listener : listeners) {
                ((OnMyLocationListener) listener).onMyLocationChange(myLocationItem);
            }
        }
    }

    public Context c() {
        return getMapController().getContext();
    }

    public CompassLocationItem d() {
        return myLocationItem;
    }

    public void e() {
        getMapController().notifyRepaint();
    }

    /** No compass in the stand-in. */
    public CompassListener h() {
        return null;
    }

    public Job i() {
        return idleJob;
    }

    public Job j() {
        return idleJob;
    }

    public Handler k() {
        return handler;
    }

    /** Work OverlayHandler runs when the fix is lost (i) or still missing (j); none here. */
    public static class Job {
        public void a() {
        }
    }

    public static void a(MyLocationOverlay overlay) {
    }

    public static CellWifiListener b(MyLocationOverlay overlay) {
        return overlay.cellWifiListener;
    }

    public static void a(MyLocationOverlay overlay, CellWifiListener listener) {
        overlay.cellWifiListener = listener;
    }

    public static Context c(MyLocationOverlay overlay) {
        return overlay.c();
    }

    public static Handler d(MyLocationOverlay overlay) {
        return overlay.k();
    }
}
