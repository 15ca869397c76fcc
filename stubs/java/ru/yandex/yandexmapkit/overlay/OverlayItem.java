// Stand-in for the map library's missing OverlayItem: a drawable placed at a geo point.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The drawable is centred on the screen point that the overlay sets before each frame.
 */
public class OverlayItem implements Comparable {
    private GeoPoint geoPoint;
    private Drawable drawable;
    private ScreenPoint screenPoint;
    private BalloonItem balloonItem;
    private boolean visible = true;
    private byte priority;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public Point getPoint() {
        return CoordConversion.toXY(geoPoint, null);
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public ScreenPoint getScreenPoint() {
        return screenPoint;
    }

    public void setScreenPoint(ScreenPoint screenPoint) {
        this.screenPoint = screenPoint;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public float getOffsetX() {
        return 0;
    }

    public float getOffsetY() {
        return 0;
    }

    public float getOffsetCenterX() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicWidth() / 2f;
    }

    public float getOffsetCenterY() {
        Drawable d = getDrawable();
        return d == null ? 0 : d.getIntrinsicHeight() / 2f;
    }

    /**
     * The drawable's bounds on screen; empty when there is no drawable or no screen point yet.
     */
    public Rect getRectBounds() {
        Drawable d = getDrawable();
        if (d == null || screenPoint == null) {
            return new Rect();
        }
        int left = (int) (screenPoint.getX() - getOffsetCenterX());
        int top = (int) (screenPoint.getY() - getOffsetCenterY());
        return new Rect(left, top, left + d.getIntrinsicWidth(), top + d.getIntrinsicHeight());
    }

    @Override
    public int compareTo(Object another) {
        return priority - ((OverlayItem) another).priority;
    }
}
