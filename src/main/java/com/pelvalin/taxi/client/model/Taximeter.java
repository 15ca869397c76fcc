/*
 * Computes a taxi fare from a GPS track that is sampled every five seconds while an order is
 * active. Each sample becomes a TrackPoint tagged with the current state. The segment from the
 * previous point is added to city or region counters, to serve, in-transit or paid counters, and
 * to below- or above-threshold speed counters. The price getters round those counters and combine
 * them with the Tariff, time spent in transit, service charges and discounts. All counters, the
 * track and the time interval are shared by the background tick and the callers, so they are
 * guarded by the instance lock. Switching to Free wipes this state for the next order.
 */
package com.pelvalin.taxi.client.model;

import com.pelvalin.taxi.client.infrastructure.geo.LatLngFactory;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.util.Constants;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.MutableInterval;

import ru.lorvalia.common.geo.Area;
import ru.lorvalia.common.geo.GeoUtils;
import ru.lorvalia.common.geo.LatLng;

import static java.lang.Math.ceil;

public class Taximeter {

    public enum State {Free, Arriving, Waiting, InTransit}

    public interface TaximeterUpdatedListener {
        void onTaximeterUpdated(Taximeter taximeter);
    }

    private static final int UPDATE_PERIOD_MILLIS = 5000;

    /**
     * Decides which tariff applies to a segment: a segment counts as city if either endpoint lies
     * inside this area.
     */
    private final Area city = LatLngFactory.getMoscow();

    private State state = State.Free;
    private Tariff tariff = new Tariff();

    /**
     * Running totals in kilometres. They are rebuilt from the track by recalculate and zeroed by
     * setState(Free).
     */
    private double inTransitDistanceKmCity;
    private double inTransitDistanceKmRegion;
    private double inTransitDistanceKmWithSpeedLowerThenThresholdSpeed;
    private double inTransitDistanceKmWithSpeedHigherThenThresholdSpeed;
    private double serveDistanceKmCity;
    private double serveDistanceKmRegion;
    private double paidDistanceKmCity;
    private double paidDistanceKmRegion;

    private double discountAbsolute;
    private double discountRelative;

    private double orderServicesPrice;

    /**
     * Elapsed order time. It stays null until an order start time is set or the state becomes
     * InTransit, and is nulled again on Free.
     */
    private MutableInterval timeInTransit;

    private LocationProvider locationProvider;
    /**
     * Every point since the last Free. Each point keeps its own state, so the track can be
     * replayed under a new tariff.
     */
    private final List<TrackPoint> track = new ArrayList<>();

    private TaximeterUpdatedListener taximeterUpdatedListener;

    private Future<?> updateTask;
    /**
     * A single thread keeps the periodic ticks from ever overlapping each other.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * With no location, nothing is appended. Otherwise the new point is stored first, then the
     * segment from the previous last point is counted; the first point of an order adds no
     * distance.
     */
    private void applyDistance(LocationProvider.Location location) {
        if (location == null) return;  // missing location
        TrackPoint p0 = track.isEmpty() ? null : track.get(track.size() - 1);
        TrackPoint p1 = new TrackPoint(state, location.getLatitude(), location.getLongitude(), location.getSpeed(), new DateTime());
        track.add(p1);
        applyDistance(p0, p1);
    }

    private void applyDistance(TrackPoint p0, TrackPoint p1) {
        if (p0 == null || p1 == null) return;
        double distance = GeoUtils.distanceMeters(p0.getLatitude(), p0.getLongitude(), p1.getLatitude(), p1.getLongitude());
        distance /= Constants.METERS_PER_KM;  // convert to km
        // A NaN distance is zeroed so it cannot poison every running total it would be added to.
        if (Double.isNaN(distance))
            distance = 0;

        if (city.contains(new LatLng(p0.getLatitude(), p0.getLongitude()))
                || city.contains(new LatLng(p1.getLatitude(), p1.getLongitude()))) {

            if (p1.getState() == State.Arriving || p1.getState() == State.Waiting)
                serveDistanceKmCity += distance;

            if (p1.getState() == State.InTransit) {
                inTransitDistanceKmCity += distance;
                // The check uses the in-transit total after this segment is added, so the segment
                // that crosses the free limit counts in full. With 2 km free, 1.8 km so far and a
                // 0.5 km segment, the total is 2.3 and all 0.5 km is paid.
                if (getInTransitDistanceKm() > getTariff().getFreeDistanceKm())
                    paidDistanceKmCity += distance;
            }

        } else {

            if (p1.getState() == State.Arriving || p1.getState() == State.Waiting)
                serveDistanceKmRegion += distance;

            if (p1.getState() == State.InTransit) {
                inTransitDistanceKmRegion += distance;
                if (getInTransitDistanceKm() > getTariff().getFreeDistanceKm())
                    paidDistanceKmRegion += distance;
            }

        }

        // split in-transit distance by speed threshold
        if (p1.getState() == State.InTransit) {
            // Converts metres per second to km/h; for example, 10 m/s gives 10 / 1000 * 3600 = 36
            // km/h.
            double speedKmH = p1.getSpeed() / Constants.METERS_PER_KM * 3600.0;
            if (speedKmH > getTariff().getThresholdSpeedKmH())
                inTransitDistanceKmWithSpeedHigherThenThresholdSpeed += distance;
            else
                inTransitDistanceKmWithSpeedLowerThenThresholdSpeed += distance;
        }
    }

    /**
     * Combines the fixed and proportional parts. A price of 500 with relative 0.1 and absolute 20
     * gives a discount of 70.
     */
    private synchronized double getDiscount(double totalPriceWithoutDiscount) {
        return this.discountAbsolute + this.discountRelative * totalPriceWithoutDiscount;
    }

    /**
     * Zeroes every counter, then replays consecutive track pairs in order. Order matters because
     * paid distance depends on the running in-transit total. The loop first pairs point 0 with
     * itself before moving on.
     */
    private synchronized void recalculate() {
        inTransitDistanceKmCity = 0;
        inTransitDistanceKmRegion = 0;
        serveDistanceKmCity = 0;
        serveDistanceKmRegion = 0;
        paidDistanceKmCity = 0;
        paidDistanceKmRegion = 0;

        inTransitDistanceKmWithSpeedLowerThenThresholdSpeed = 0;
        inTransitDistanceKmWithSpeedHigherThenThresholdSpeed = 0;

        TrackPoint p0 = track.isEmpty() ? null : track.get(0);
        if (p0 == null)
            return;

        for (TrackPoint p1 : track) {
            applyDistance(p0, p1);
            p0 = p1;
        }

    }

    /**
     * Only ever moves the interval end forward. Joda's isBefore(instant) is true when the interval
     * ends at or before that instant.
     */
    private synchronized void setCurrentOrderTime(DateTime orderTime) {
        if (orderTime == null || timeInTransit == null)
            return;
        if (timeInTransit.isBefore(orderTime))
            timeInTransit.setEnd(orderTime);
    }

    public synchronized void clearFullDistance() {
        this.inTransitDistanceKmCity = 0;
        this.inTransitDistanceKmRegion = 0;
        this.serveDistanceKmRegion = 0;
    }

    public synchronized double getDiscount() {
        return getDiscount(getTotalPriceWithoutDiscount());
    }

    public synchronized double getDiscountAbsolute() {
        return this.discountAbsolute;
    }

    public synchronized double getDiscountRelative() {
        return this.discountRelative;
    }

    public synchronized double getInTransitDistanceKm() {
        return inTransitDistanceKmCity + inTransitDistanceKmRegion;
    }

    public synchronized double getInTransitDistanceKmCity() {
        return inTransitDistanceKmCity;
    }

    public synchronized double getInTransitDistanceKmCityForPayment() {
        return ceil(getInTransitDistanceKmCity());
    }

    public synchronized double getInTransitDistanceKmForPayment() {
        return getInTransitDistanceKmCityForPayment() + getInTransitDistanceKmRegionForPayment();
    }

    public synchronized double getInTransitDistanceKmRegion() {
        return inTransitDistanceKmRegion;
    }

    public synchronized double getInTransitDistanceKmRegionForPayment() {
        // Short region trips under half a kilometre are not charged; otherwise the distance rounds
        // up. So 0.4 gives 0, 0.6 gives 1 and 2.1 gives 3.
        return getInTransitDistanceKmRegion() > 0.5 ? ceil(getInTransitDistanceKmRegion()) : 0;
    }

    public synchronized double getInTransitDistanceKmWithSpeedHigherThenThresholdSpeed() {
        return inTransitDistanceKmWithSpeedHigherThenThresholdSpeed;
    }

    public synchronized double getInTransitDistanceKmWithSpeedHigherThenThresholdSpeedForPayment() {
        return ceil(getInTransitDistanceKmWithSpeedHigherThenThresholdSpeed());
    }

    public synchronized double getInTransitDistanceKmWithSpeedLowerThenThresholdSpeed() {
        return inTransitDistanceKmWithSpeedLowerThenThresholdSpeed;
    }

    public synchronized double getInTransitDistanceKmWithSpeedLowerThenThresholdSpeedForPayment() {
        return ceil(getInTransitDistanceKmWithSpeedLowerThenThresholdSpeed());
    }

    public synchronized double getInTransitRegionPrice() {
        return getInTransitDistanceKmRegionForPayment() * getTariff().getPricePerKmAfterMkad();
    }

    public synchronized double getOrderServicesPrice() {
        return orderServicesPrice;
    }

    public DateTime getOrderStartTime() {
        return timeInTransit != null ? timeInTransit.getStart() : null;
    }

    public synchronized double getPaidDistanceKm() {
        return paidDistanceKmCity + paidDistanceKmRegion;
    }

    public synchronized double getPaidDistanceKmForPayment() {
        return ceil(getPaidDistanceKm());
    }

    public synchronized double getPaidDistancePrice() {
        return getPaidDistanceKmForPayment() * getTariff().getPricePerKm();
    }

    public synchronized double getRoundedTotalPriceWithDiscount() {
        return ceil(getTotalPriceWithDiscount());
    }

    public synchronized double getServeDistanceKm() {
        return getServeDistanceKmCity() + getServeDistanceKmRegion();
    }

    public synchronized double getServeDistanceKmCity() {
        return serveDistanceKmCity;
    }

    public synchronized double getServeDistanceKmRegion() {
        return this.serveDistanceKmRegion;
    }

    /**
     * This is a threshold, not a deduction. At or below the minimum, nothing is charged; above it,
     * the whole unrounded region serve distance is charged.
     */
    public synchronized double getServeDistanceKmRegionForPayment() {
        double servePaidDistanceKmRegion = getServeDistanceKmRegion();
        if (servePaidDistanceKmRegion > tariff.getMinServeKmRegion()) {
            return servePaidDistanceKmRegion;
        }
        return 0d;
    }

    public synchronized double getServeRegionPrice() {
        return getServeDistanceKmRegionForPayment() * getTariff().getServePricePerKmRegion();
    }

    /**
     * Each speed band is rounded up separately before pricing. For example, 0.2 km slow and 0.2 km
     * fast bill as 1 km each.
     */
    public synchronized double getSpeedPrice() {
        return getInTransitDistanceKmWithSpeedLowerThenThresholdSpeedForPayment()
                * getTariff().getPricePerKmForSpeedLowerThenThresholdSpeed()

                + getInTransitDistanceKmWithSpeedHigherThenThresholdSpeedForPayment()
                * getTariff().getPricePerKmForSpeedHigherThenThresholdSpeed();
    }

    public State getState() {
        return state;
    }

    public Tariff getTariff() {
        return tariff;
    }

    public synchronized Duration getTimeInTransit() {
        return timeInTransit != null ? timeInTransit.toDuration() : new Duration(0);
    }

    /**
     * Whole minutes minus the tariff's grace delay, never below zero. Seventeen minutes with a
     * 5-minute delay at 10 per minute gives 120.
     */
    public synchronized double getTimeInTransitPrice() {
        return getTariff().getMinutePrice()
                * Math.max(getTimeInTransit().getStandardMinutes() - getTariff().getDelayInMinutes(), 0);
    }

    public synchronized double getTotalPriceWithDiscount() {
        double price = getTotalPriceWithoutDiscount();
        // The clamp keeps a discount larger than the price from producing a negative fare.
        return Math.max(price - getDiscount(price), 0);
    }

    public synchronized double getTotalPriceWithoutDiscount() {
        return getServeRegionPrice() + getTotalPriceWithoutRegion() + getInTransitRegionPrice();
    }

    public synchronized double getTotalPriceWithoutRegion() {
        return (tariff != null ? tariff.getMinimalPrice() : 0)
                + getTimeInTransitPrice()
                + getPaidDistancePrice()
                + getSpeedPrice()
                + getOrderServicesPrice();
    }

    /**
     * With an empty track, the city is assumed, so pricing defaults to city rules before the first
     * fix.
     */
    public synchronized boolean isCity() {
        TrackPoint lastPoint = track.isEmpty() ? null : track.get(track.size() - 1);
        return lastPoint != null ? city.contains(new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude())) : true;
    }

    public synchronized boolean isRegion() {
        return !isCity();
    }

    public synchronized void setDiscountAbsolute(double discountAbsolute) {
        this.discountAbsolute = discountAbsolute;
    }

    public synchronized void setDiscountRelative(double discountRelative) {
        this.discountRelative = discountRelative;
    }

    public synchronized void setInTransitDistanceKmRegion(int kmOutKadToApply) {
        this.inTransitDistanceKmRegion = kmOutKadToApply;
    }

    public void setLocationProvider(LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    public void setOrderServicesPrice(double orderServicesPrice) {
        this.orderServicesPrice = orderServicesPrice;
    }

    public synchronized void setOrderStartTime(DateTime orderCreateTime) {
        if (orderCreateTime == null) return;

        // The interval is created from the order time to now. If now is not later than the order
        // time, it starts empty, because Joda rejects an end before the start.
        if (timeInTransit == null) {   // first time initialized
            DateTime now = DateTime.now();
            timeInTransit = new MutableInterval(orderCreateTime, now.isAfter(orderCreateTime) ? now : orderCreateTime);
            return;
        }

        // The end is raised before the start is moved. Otherwise, moving the start past the
        // current end would make Joda throw.
        if (timeInTransit.getEnd().isBefore(orderCreateTime))
            timeInTransit.setEnd(orderCreateTime);

        timeInTransit.setStart(orderCreateTime);
    }

    /**
     * Arriving and Waiting only change the state. InTransit starts the clock unless
     * setOrderStartTime has already started it. Free discards the whole order, including the
     * track.
     */
    public synchronized void setState(State nextState) {
        switch (nextState) {
            case InTransit:
                if (timeInTransit == null)
                    timeInTransit = new MutableInterval(DateTime.now(), DateTime.now());
                break;
            case Free:
                timeInTransit = null;
                inTransitDistanceKmCity = 0;
                inTransitDistanceKmRegion = 0;
                serveDistanceKmCity = 0;
                serveDistanceKmRegion = 0;
                paidDistanceKmCity = 0;
                paidDistanceKmRegion = 0;
                inTransitDistanceKmWithSpeedLowerThenThresholdSpeed = 0;
                inTransitDistanceKmWithSpeedHigherThenThresholdSpeed = 0;
                orderServicesPrice = 0;
                track.clear();
                break;
        }
        this.state = nextState;
    }

    /**
     * A null tariff falls back to a default. The track is replayed only on a real change, because
     * the paid distance and the speed split depend on the tariff's free distance and threshold
     * speed.
     */
    public synchronized void setTariff(Tariff tariff) {
        if (tariff == null)
            tariff = new Tariff();

        if (!tariff.equals(this.tariff)) {
            this.tariff = tariff;
            recalculate();
        }

    }

    public synchronized void setTaximeterUpdatedListener(TaximeterUpdatedListener taximeterUpdatedListener) {
        this.taximeterUpdatedListener = taximeterUpdatedListener;
    }

    /**
     * The first tick runs at once, then every UPDATE_PERIOD_MILLIS.
     */
    public synchronized void start() {

        updateTask = executorService.scheduleAtFixedRate(() -> {

            // Each tick holds the instance lock, so callers never see a half-applied sample. The
            // listener therefore runs on the executor thread while the lock is held.
            synchronized (Taximeter.this) {
                if (getState() != State.Free) {

                    try {
                        setCurrentOrderTime(new DateTime()); // set current order time as end

                        LocationProvider.Location location = null;
                        if (locationProvider != null)
                            location = locationProvider.getLastLocation();
                        applyDistance(location);
                    } catch (Throwable e) {
                        Crashlytics.logException(e);
                    }
                }

                // The listener is notified on every tick, even in Free, where no distance or time
                // is added.
                if (taximeterUpdatedListener != null)
                    taximeterUpdatedListener.onTaximeterUpdated(this);
            }
        }, 0, UPDATE_PERIOD_MILLIS, TimeUnit.MILLISECONDS);

    }

    /**
     * cancel(false) lets a tick that is already running finish rather than interrupting it halfway
     * through a sample.
     */
    public synchronized void stop() {

        if (updateTask != null) {
            updateTask.cancel(false);
            updateTask = null;
        }

    }
}
