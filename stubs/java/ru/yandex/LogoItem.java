// Stand-in for the map library's missing logo item (compile-only).
package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class LogoItem extends OverlayItem {
    public LogoItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }
}
