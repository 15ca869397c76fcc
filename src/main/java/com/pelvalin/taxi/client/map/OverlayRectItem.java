/*
 * Map overlay item that carries point lists for RectRender, which casts to this type and strokes
 * screenPoint in order.
 */
package com.pelvalin.taxi.client.map;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayRectItem extends OverlayItem {
    ArrayList<GeoPoint> geoPoint = new ArrayList<GeoPoint>();
    ArrayList<ScreenPoint> screenPoint = new ArrayList<ScreenPoint>();

    public OverlayRectItem(GeoPoint pos, Drawable drawable) {
        super(pos, drawable);
    }

    /**
     * Every item compares equal, so no order is imposed among items.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

}
