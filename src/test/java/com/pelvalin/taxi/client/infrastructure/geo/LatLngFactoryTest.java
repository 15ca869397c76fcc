/*
 * Checks that the area from LatLngFactory.getMoscow() contains a point at 55.752 N, 37.6175 E and
 * excludes two points farther out, one to the north-west and one to the south-east.
 */
package com.pelvalin.taxi.client.infrastructure.geo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvalin.taxi.client.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvalia.common.geo.Area;
import ru.lorvalia.common.geo.LatLng;

@RunWith(RobolectricTestRunner.class)
public class LatLngFactoryTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void cityPolygonFromAssetsHoldsTheCentreAndNotTheRegion() {
        Area city = LatLngFactory.getMoscow();

        assertTrue(city.contains(new LatLng(55.7520, 37.6175)));
        assertFalse(city.contains(new LatLng(55.9825, 37.1814)));
        assertFalse(city.contains(new LatLng(55.5500, 38.2300)));
    }
}
