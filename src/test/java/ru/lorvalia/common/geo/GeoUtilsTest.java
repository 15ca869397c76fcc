/*
 * Checks that bearingInDegrees from 0,0 to points one degree north, east, south and west gives 0,
 * 90, 180 and 270 within 1e-9.
 */
package ru.lorvalia.common.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void bearingInDegreesTellsAllFourDirectionsApart() {
        LatLng origin = new LatLng(0, 0);
        assertEquals(0, GeoUtils.bearingInDegrees(origin, new LatLng(1, 0)), 1e-9);
        assertEquals(90, GeoUtils.bearingInDegrees(origin, new LatLng(0, 1)), 1e-9);
        assertEquals(180, GeoUtils.bearingInDegrees(origin, new LatLng(-1, 0)), 1e-9);
        assertEquals(270, GeoUtils.bearingInDegrees(origin, new LatLng(0, -1)), 1e-9);
    }
}
