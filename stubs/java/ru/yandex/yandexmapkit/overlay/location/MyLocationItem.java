// Stand-in for the map library's missing MyLocationItem: the own-location marker's data.
package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * type picks how LocationItemRenderer draws the item; speed is in km/h, bearing in degrees.
 */
public class MyLocationItem extends OverlayItem {
    private int type;
    private float bearing;
    private float speed;
    private long fixTime;

    public MyLocationItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /**
     * Whether the marker is drawn unrotated; the stand-in always rotates it by the bearing.
     */
    public boolean isUnrotated() {
        return false;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setFixTime(long fixTime) {
        this.fixTime = fixTime;
    }
}
