/*
 * Static geodesy helpers on latitude/longitude pairs in degrees: spherical bearings, a ray-casting
 * point-in-polygon test, an iterative ellipsoidal distance with optional bearings, bounding-box
 * centers, and moving points along great circles. bearingInRadians feeds both bearingInDegrees and
 * movePointToPoint. movePointsFromPoint applies movePointToPoint to each point, and
 * movePointsFromBoundingPolygonCenter calls it with the bounding-box center as pivot.
 * checkPointInPolygon calls rayCastIntersect once per consecutive vertex pair, and distanceMeters
 * is distanceAndBearing with both bearing flags off.
 */
package ru.lorvalia.common.geo;

import java.util.ArrayList;
import java.util.List;

public abstract class GeoUtils {

    public static double bearingInDegrees(final LatLng p1, final LatLng p2) {
        // atan2 gives -π..π; adding 2π and taking the remainder maps this to 0..2π, so -π/2
        // becomes 3π/2, which is 270°.
        return Math.toDegrees((bearingInRadians(p1, p2) + 2 * Math.PI) % (2 * Math.PI));
    }

    /**
     * Initial great-circle bearing from p1 to p2, clockwise from north: p1 (0,0) and p2 (0,1) give
     * y = sin(dL) > 0 and x = 0, so atan2 returns π/2, due east.
     */
    public static double bearingInRadians(final LatLng p1, final LatLng p2) {

        double phi1 = Math.toRadians(p1.getLatitude());
        double phi2 = Math.toRadians(p2.getLatitude());

        double dL = Math.toRadians(p2.getLongitude() - p1.getLongitude());

        double y = Math.sin(dL) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dL);

        return Math.atan2(y, x);

    }

    public static boolean checkPointInPolygon(final LatLng p, final List<LatLng> vertices) {

        int intersectCount = 0;

        // Pairs only consecutive vertices and adds no closing edge, so the list must repeat its
        // first vertex at the end; an empty or one-point list gives zero crossings and false.
        for (int j = 0; j < vertices.size() - 1; j++) {
            if (rayCastIntersect(p, vertices.get(j), vertices.get(j + 1))) {
                intersectCount++;
            }
        }

        return ((intersectCount % 2) == 1); // odd = inside, even = outside

    }

    /**
     * Inputs are in degrees and the distance is in meters. Bearings are in degrees within
     * -180..180, not normalized like bearingInDegrees. A bearing that is not requested stays 0,
     * and asking for the final bearing also computes the initial one.
     */
    public static DistanceAndBearing distanceAndBearing(final double lat1, final double lon1, final double lat2, final double lon2, final boolean needInitialBearing, final boolean needFinalBearing) {

        double distance = 0f;
        double initialBearing = 0f;
        double finalBearing = 0f;

        final double semiMajorAxis = 6378137f;
        final double minorAxis = 6356752.3142d;
        // About 0.0033528 (roughly 1/298.257) for these axis lengths; 6378137f loses nothing as a
        // float because it is below 2^24.
        final double flattening = (semiMajorAxis - minorAxis) / semiMajorAxis;

        final double aSqMinusBSqOverBSq = (semiMajorAxis * semiMajorAxis - minorAxis * minorAxis) / (minorAxis * minorAxis);
        double L = Math.toRadians(lon2) - Math.toRadians(lon1);
        double A = 0.0;
        // Reduced latitudes: each tangent is scaled by 1 − flattening to place the points on the
        // auxiliary sphere.
        final double u1 = Math.atan((1.0 - flattening) * Math.tan(Math.toRadians(lat1)));
        final double u2 = Math.atan((1.0 - flattening) * Math.tan(Math.toRadians(lat2)));

        final double cosU1 = Math.cos(u1);
        final double cosU2 = Math.cos(u2);
        final double sinU1 = Math.sin(u1);
        final double sinU2 = Math.sin(u2);
        final double cosU1cosU2 = cosU1 * cosU2;
        final double sinU1sinU2 = sinU1 * sinU2;

        double sigma = 0.0;
        double deltaSigma = 0.0;
        double cosSqAlpha = 0.0;
        double cos2SM = 0.0;
        double cosSigma = 0.0;
        double sinSigma = 0.0;
        double cosLambda = 0.0;
        double sinLambda = 0.0;

        // lambda, the longitude difference on the auxiliary sphere, starts at L and is refined
        // until its relative change drops below 1e-12 or 20 passes have run; without convergence,
        // the last pass's values are used.
        double lambda = L; // initial guess
        int count = 0;

        do {

            count++;

            cosLambda = Math.cos(lambda);
            sinLambda = Math.sin(lambda);

            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            final double sinSqSigma = t1 * t1 + t2 * t2; // (14)
            sinSigma = Math.sqrt(sinSqSigma);
            cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda; // (15)
            sigma = Math.atan2(sinSigma, cosSigma); // (16)

            // For coincident points sinSigma is 0; the guard keeps sinAlpha at 0, so sigma and
            // deltaSigma are 0 and the distance comes out 0.
            final double sinAlpha = (sinSigma == 0) ? 0.0 : cosU1cosU2 * sinLambda / sinSigma; // (17)
            cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 when both points lie on the equator (sinAlpha is ±1), where this
            // division would be 0/0.
            cos2SM = (cosSqAlpha == 0) ? 0.0 : cosSigma - 2.0 * sinU1sinU2 / cosSqAlpha; // (18)

            final double uSquared = cosSqAlpha * aSqMinusBSqOverBSq;
            A = 1.0 + uSquared / 16384.0 * (4096.0 + uSquared * (-768.0 + uSquared * (320.0 - 175.0 * uSquared))); // (3)

            final double B = uSquared / 1024.0 * (256.0 + uSquared * (-128.0 + uSquared * (74.0 - 47.0 * uSquared))); // (4)

            final double C = flattening / 16.0 * cosSqAlpha * (4.0 + flattening * (4.0 - 3.0 * cosSqAlpha)); // (10)

            final double cos2SMSq = cos2SM * cos2SM;
            deltaSigma = B * sinSigma * (cos2SM + B / 4.0 * (cosSigma * (-1.0 + 2.0 * cos2SMSq) - B / 6.0 * cos2SM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cos2SMSq))); // (6)

            double lambdaPrime = lambda;
            lambda = L + (1.0 - C) * flattening * sinAlpha * (sigma + C * sinSigma * (cos2SM + C * cosSigma * (-1.0 + 2.0 * cos2SM * cos2SM))); // (11)
            // When lambda stays 0 (same meridian), this is 0/0; NaN fails the test, so the loop
            // runs all 20 passes.
            double delta = (lambda - lambdaPrime) / lambda;

            if (Math.abs(delta) < 1.0e-12) break;

        } while (count < 20);

        // Distance = semi-minor axis × A × (sigma − deltaSigma), with A and deltaSigma taken from
        // the last pass.
        distance = A * minorAxis * (sigma - deltaSigma);

        if (needInitialBearing || needFinalBearing) {
            initialBearing = Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
            initialBearing = initialBearing * (180d / Math.PI);
        }

        if (needFinalBearing) {
            finalBearing = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda);
            finalBearing = finalBearing * (180d / Math.PI);
        }

        return new DistanceAndBearing(distance, initialBearing, finalBearing);

    }

    public static double distanceMeters(final double lat1, final double lon1, final double lat2, final double lon2) {
        return distanceAndBearing(lat1, lon1, lat2, lon2, false, false).getDistanceMeters();
    }

    public static LatLng getBoundingPolygonCenter(final List<LatLng> latlngList) {

        // Extremes start at the opposite limits so the first point sets them; an empty list leaves
        // them crossed and yields (0,0).
        double maxLatitude = -90.0d;
        double maxLongitude = -180.0d;

        double minLatitude = 90.0d;
        double minLongitude = 180.0d;

        for (final LatLng latlng: latlngList) {

            if (latlng.getLatitude() > maxLatitude) maxLatitude = latlng.getLatitude();
            if (latlng.getLatitude() < minLatitude) minLatitude = latlng.getLatitude();

            if (latlng.getLongitude() > maxLongitude) maxLongitude = latlng.getLongitude();
            if (latlng.getLongitude() < minLongitude) minLongitude = latlng.getLongitude();

        }

        // Midpoint of each degree range: latitudes 10 and 20 with longitudes 30 and 50 give (15,
        // 40).
        return new LatLng(
                (minLatitude + (maxLatitude - minLatitude) / 2),
                (minLongitude + (maxLongitude - minLongitude) / 2)
        );

    }

    public static LatLng movePointToPoint(final LatLng point, final LatLng toPoint, final double meters) {

        // Angular distance on a sphere of radius 6371000 m: 1000 m gives about 1.57e-4 rad, and
        // negative meters move away from toPoint.
        final double cR = (meters / 6371000.0d);

        final double pivotLatRad = Math.toRadians(point.getLatitude());
        final double pivotLonRad = Math.toRadians(point.getLongitude());

        final double initialBearingRad = bearingInRadians(point, toPoint);

        final double sinPivotLatRad = Math.sin(pivotLatRad);
        final double cosPivotLatRad = Math.cos(pivotLatRad);
        final double sinRpl = Math.sin(cR);
        final double cosRpl = Math.cos(cR);
        final double sinNorthRad = Math.sin(initialBearingRad);
        final double cosNorthRad = Math.cos(initialBearingRad);

        // Destination along the initial bearing; the distance is not limited, so the result can
        // pass beyond toPoint.
        final double targetLatRad = Math.asin(sinPivotLatRad * cosRpl + cosPivotLatRad * sinRpl * cosNorthRad);
        final double pivotDenominator = Math.cos(cR) - Math.sin(pivotLatRad) * Math.sin(targetLatRad);
        final double targetLonRad = pivotLonRad + Math.atan2(sinNorthRad * sinRpl * Math.cos(pivotLatRad), pivotDenominator);

        return new LatLng(Math.toDegrees(targetLatRad), Math.toDegrees(targetLonRad));

    }

    public static List<LatLng> movePointsFromBoundingPolygonCenter(final List<LatLng> latlngList, final double shiftDistance) {
        // Pushes every point outward from the center of the list's bounding box by shiftDistance
        // meters.
        return movePointsFromPoint(getBoundingPolygonCenter(latlngList), latlngList, shiftDistance);
    }

    public static List<LatLng> movePointsFromPoint(final LatLng point, final List<LatLng> latLngList, final double shiftDistance) {

        final List<LatLng> resultList = new ArrayList<>(latLngList.size());

        for (final LatLng latlng: latLngList) {
            // Negative distance moves each point straight away from the pivot into a new list in
            // input order; a point equal to the pivot gets bearing 0 and moves due south.
            resultList.add(movePointToPoint(latlng, point, -shiftDistance));
        }

        return resultList;

    }

    /**
     * Determine whether an edge is intersected by a ray originating at a
     * point p, and extending to positive infinity, parallel to the longitude
     * axis.
     *
     * @param p a coordinate for the origin of the ray
     * @param q an edge maker on the perimeter
     * @param r next edge marker on the perimeter
     * @return true if the ray intersects with the edge between the q andr
     */
    private static boolean rayCastIntersect(final LatLng p, final LatLng q, final LatLng r) {

        // Longitude plays x and latitude plays y, so the ray runs from p toward increasing
        // longitude.
        double px = p.getLongitude();
        double py = p.getLatitude();
        double qx = q.getLongitude();
        double qy = q.getLatitude();
        double rx = r.getLongitude();
        double ry = r.getLatitude();

        // Test if ray from p to positive infinity and parallel to
        // longitude axis, but is above q or r then no intersection
        if ((qy > py && ry > py)
                || (qy < py && ry < py)
                || (qx < px && rx < px)) {
            return false;
        }

        // Find where the line intersects...
        double m = (qy - ry) / (qx - rx); // Rise over run
        // m and b describe the edge's line, and x is the longitude where that line crosses
        // latitude py. For example, q (-1,1) and r (1,3) as (lat,lon) give m = 1, b = -2 and x =
        // 2, which counts as a hit for p at (0,0).
        double b = qy - (m * qx);
        double x = (py - b) / m;
        return (x > px);

    }

    public static class DistanceAndBearing {

        private double distanceMeters;

        private double initialBearing;
        private double finalBearing;

        public DistanceAndBearing(final double distanceMeters, final double initialBearing, final double finalBearing) {
            this.distanceMeters = distanceMeters;
            this.initialBearing = initialBearing;
            this.finalBearing = finalBearing;
        }

        public double getDistanceMeters() {
            return distanceMeters;
        }

        public double getFinalBearing() {
            return finalBearing;
        }

        public double getInitialBearing() {
            return initialBearing;
        }

    }

}
