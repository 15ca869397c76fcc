// Stand-in for the map library's missing reverse-geocoding result (compile-only).
package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public class GeoCode {

    public void setKind(String kind) {
    }

    public void setZoom(int zoom) {
    }

    public void setGeoPoint(GeoPoint geoPoint) {
    }

    public void setPoint(Point point) {
    }

    public void setTitle(String title) {
    }

    public void setSubtitle(String subtitle) {
    }
}
