// Stand-in for the map library's missing map position: centre in world units and zoom.
package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public class JamsRequest {
    public final int x;
    public final int y;
    public final int zoom;

    public JamsRequest(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }

    public GeoPoint toGeoPoint() {
        return CoordConversion.toLL(new Point(x, y));
    }
}
