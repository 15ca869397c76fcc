// Stand-in for the map library's missing CoordConversion (spherical Mercator world coordinates).
package ru.yandex.yandexmapkit.utils;

/**
 * The world is a square of WORLD_SIZE units: x grows east from longitude -180, y grows south from
 * latitude 85.05.
 */
public class CoordConversion {
    public static final long WORLD_SIZE = 1L << 30;

    public static Point toXY(GeoPoint geoPoint, Point point) {
        if (point == null) {
            point = new Point();
        }
        double lat = Math.toRadians(geoPoint.getLat());
        point.x = (long) ((geoPoint.getLon() + 180.0) / 360.0 * WORLD_SIZE);
        point.y = (long) ((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * WORLD_SIZE);
        return point;
    }

    public static GeoPoint toLL(Point point) {
        double lon = (double) point.x / WORLD_SIZE * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * point.y / WORLD_SIZE))));
        return new GeoPoint(lat, lon);
    }

    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        return 0;
    }
}
