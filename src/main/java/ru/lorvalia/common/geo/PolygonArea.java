/*
 * Area whose containment test is checkPointInPolygon on the given vertex list, which is kept by
 * reference, not copied.
 */
package ru.lorvalia.common.geo;

import java.util.List;

public class PolygonArea extends Area {

    private final List<LatLng> vertices;

    public PolygonArea(final List<LatLng> vertices) {
        this.vertices = vertices;
    }

    @Override
    public boolean contains(final LatLng point) {
        return GeoUtils.checkPointInPolygon(point, vertices);
    }

}
