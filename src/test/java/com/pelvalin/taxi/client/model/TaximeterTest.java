package com.pelvalin.taxi.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.infrastructure.geo.TestLocations;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The taximeter's fare rules, fed with GPS points one tick at a time. Points along 55.742° N: the
 * city's edge there is at 37.831° E.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Taximeter taximeter = new Taximeter();

    private final AtomicInteger ticks = new AtomicInteger();

    private volatile LocationProvider.Location location;

    private static Tariff tariff(String json) {
        return new Gson().fromJson(json, Tariff.class);
    }

    @Before
    public void feedFromTheTest() {
        taximeter.setLocationProvider(TestLocations.lastLocation(() -> location));
        taximeter.setTaximeterUpdatedListener(t -> ticks.incrementAndGet());
    }

    /**
     * One tick of the taximeter at the given point and speed.
     */
    private void tick(double latitude, double longitude, double speedKmH) throws InterruptedException {
        location = TestLocations.at(latitude, longitude, speedKmH / 3.6);
        int seen = ticks.get();
        taximeter.start();
        long end = System.currentTimeMillis() + 5000;
        while (ticks.get() == seen) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        taximeter.stop();
    }

    @Test
    public void fareSplitsCityAndRegionAndChargesPastTheFreeDistance() throws Exception {
        taximeter.setTariff(tariff("{\"minimalPrice\":100,\"freeDistanceKm\":2,\"pricePerKm\":10,\"pricePerKmAfterMkad\":30,"
                + "\"thresholdSpeedKmH\":30,\"pricePerKmForSpeedLowerThenThresholdSpeed\":1,\"pricePerKmForSpeedHigherThenThresholdSpeed\":5}"));
        taximeter.setState(Taximeter.State.InTransit);

        tick(55.75, 37.900, 72);
        tick(55.75, 37.893, 72);
        // 0.44 km outside the city is not charged.
        assertEquals(0, taximeter.getInTransitRegionPrice(), 0);
        tick(55.75, 37.873, 72);
        // 1.7 km, within the free 2 km.
        assertEquals(0, taximeter.getPaidDistanceKm(), 0);
        tick(55.75, 37.820, 20);

        // The segment that enters the city counts as city, and all of it is paid.
        assertEquals(3.33, taximeter.getInTransitDistanceKmCity(), 0.01);
        assertEquals(1.70, taximeter.getInTransitDistanceKmRegion(), 0.01);
        assertEquals(3.33, taximeter.getPaidDistanceKm(), 0.01);
        // 100 + 4 paid km × 10 + 4 slow km × 1 + 2 fast km × 5 + 2 region km × 30
        assertEquals(214, taximeter.getTotalPriceWithoutDiscount(), 0);
        taximeter.setDiscountAbsolute(14);
        taximeter.setDiscountRelative(0.1);
        assertEquals(179, taximeter.getRoundedTotalPriceWithDiscount(), 0);
    }

    @Test
    public void serveInTheRegionIsChargedAboveTheMinimumAndEachOrderStartsAfresh() throws Exception {
        taximeter.setTariff(tariff("{\"name\":\"A\",\"minServeKmRegion\":1,\"servePricePerKmRegion\":15}"));
        taximeter.setState(Taximeter.State.Arriving);

        tick(55.75, 37.900, 40);
        tick(55.75, 37.893, 40);
        assertEquals(0, taximeter.getServeRegionPrice(), 0);
        tick(55.75, 37.873, 40);
        // Above the minimum the whole region distance is charged, unrounded.
        assertEquals(1.70 * 15, taximeter.getServeRegionPrice(), 0.1);
        tick(55.75, 37.820, 40);
        assertEquals(5.02, taximeter.getServeDistanceKm(), 0.01);

        // A new tariff replays the track.
        taximeter.setTariff(tariff("{\"name\":\"B\",\"minServeKmRegion\":2,\"servePricePerKmRegion\":15}"));
        assertEquals(5.02, taximeter.getServeDistanceKm(), 0.01);
        assertEquals(0, taximeter.getServeRegionPrice(), 0);

        taximeter.setState(Taximeter.State.Free);
        assertEquals(0, taximeter.getServeDistanceKm(), 0);
    }
}
