/*
 * Shows orders on a map and lets the user open them or get directions to their own order.
 * refreshView rebuilds one tap overlay from the repository list picked by the current filter. It
 * gives the user's own orders pickup and destination markers and other orders text balloons, and
 * it fills the item-to-order maps that showOnMap and balloon clicks read back. While the fragment
 * is resumed, a handler task redraws the route from the last reported location once a minute, a
 * local broadcast triggers refreshView, and the location provider updates lastKnownLocation;
 * onPause undoes all three.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.infrastructure.FormatUtil;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.map.OverlayRect;
import com.pelvalin.taxi.client.map.Router;
import com.pelvalin.taxi.client.map.TapOverlay;
import com.pelvalin.taxi.client.map.TapOverlayListener;
import com.pelvalin.taxi.client.model.CarClass;
import com.pelvalin.taxi.client.model.Location;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderState;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapFragment extends Fragment implements OnBalloonListener, TapOverlayListener, LocationProvider.Listener {
    private MapView mapView;
    /**
     * Maps each marker from the last refreshView to its order; every refresh replaces the map
     * rather than clearing it.
     */
    private HashMap<OverlayItem, Order> orderOverlayItems;
    /**
     * Only orders that are not the user's own get balloons, so only those appear here;
     * onBalloonViewClick and showOnMap read it.
     */
    private HashMap<BalloonItem, Order> orderBalloonItems;
    /**
     * Picks which repository query refreshView uses; a new fragment shows all located orders.
     */
    private OrdersFilter filter = OrdersFilter.AllOrders;
    /**
     * Orders drawn by the last refreshView; showOnMap searches this list, and it stays null until
     * the first refresh.
     */
    private List<Order> orders;
    private TapOverlay ordersOverlay;
    /**
     * Pickup and destination markers of the user's own order; onTap compares by identity against
     * them. They are assigned only when a refresh finds an own order, so they can still hold items
     * from an earlier refresh.
     */
    private OverlayItem fromAddressItem;
    private OverlayItem toAddressItem;
    private Handler mHandler = new Handler();
    /**
     * Route overlay, created and added to the map on the first route result after each
     * onCreateView.
     */
    private OverlayRect overlayRect;
    /**
     * Last position from the location provider; refreshRoute does nothing while it is null.
     */
    private LocationProvider.Location lastKnownLocation;

    /**
     * A tap on either own-order marker sends that point as the route target to the external
     * navigation app; taps on other markers are ignored here.
     */
    @Override
    public void onTap(OverlayItem overlayItem) {
        if (overlayItem == toAddressItem || overlayItem == fromAddressItem) {
            Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            intent.setPackage("ru.yandex.yandexnavi");

            // If no activity can handle the navigation intent, the app's store page opens instead
            // and no coordinates are attached.
            List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities( intent, 0);

            if (activities == null || activities.size() == 0) {

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
            }
            else {
                intent.putExtra("lat_to", overlayItem.getGeoPoint().getLat());
                intent.putExtra("lon_to", overlayItem.getGeoPoint().getLon());
            }

            startActivity(intent);
        }
    }

    /**
     * Chooses between all, free and own located orders in refreshView.
     */
    enum OrdersFilter {
        AllOrders, FreeOrders, MyOrders
    }

    /**
     * Balloon whose view comes from R.layout.balloon_item rather than the library default;
     * inflateView fills the inherited balloonView and textView fields.
     */
    public static class CustomBalloonItem extends BalloonItem {
        public CustomBalloonItem(Context context, GeoPoint geoPoint) {
            super(context, geoPoint);
        }

        @Override
        public void inflateView(Context context) {
            balloonView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.balloon_item, null);
            textView = (TextView) balloonView.findViewById(R.id.balloon_item_text);
        }
    }

    public MapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        mapView = (MapView) view.findViewById(R.id.map);
        // A new map view needs its own overlays; refreshView and refreshRoute add them to it.
        ordersOverlay = null;
        overlayRect = null;

        MapController mapController = mapView.getMapController();

        // Turns on the own-location marker; the listener below removes its balloon on every
        // location change.
        mapController.getOverlayManager().getMyLocation().setEnabled(true);

        mapController.getOverlayManager().getMyLocation().addMyLocationListener(new OnMyLocationListener() {
            @Override
            public void onMyLocationChange(final MyLocationItem myLocationItem) {
                // no balloon for the own location marker
                myLocationItem.setBalloonItem(null);
            }
        });

        mapView.showBuiltInScreenButtons(true);

        return view;
    }

    /**
     * Source of all order lists and of the first own order used for the route.
     */
    private final OrderRepository orderRepository = Application.getInstance().getApiFacade().getOrderRepository();

    /**
     * Rebuilds the markers when a local UPDATE_SUCCESS broadcast arrives; the isResumed check
     * drops broadcasts that arrive outside the resumed state.
     */
    private final BroadcastReceiver ordersUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                refreshView();
            }
        }
    };

    /**
     * The task reposts itself. After onResume posts it once, it runs on the main looper right away
     * and then every minute until onPause removes the pending callback.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            refreshRoute();
            mHandler.postDelayed(this, 60 * 1000); // update route every minute
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The first run is queued, so it runs after onResume returns; if no location has arrived
        // by then, refreshRoute returns without drawing.
        mHandler.post(mUpdateTimeTask);
        refreshView();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ordersUpdated, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS"));
        Application.getInstance().getLocationProvider().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mUpdateTimeTask);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ordersUpdated);
        Application.getInstance().getLocationProvider().removeListener(this);
    }

    /**
     * Draws the route for the user's first order. While that order is Arriving the target is its
     * pickup location, and in any other state its destination. It returns before touching the
     * overlay when there is no order, state, target or known location, so any earlier path stays
     * drawn.
     */
    private void refreshRoute() {
        Order order = orderRepository.getMyFirstOrder();

        if (order == null || order.getOrderState() == null) {
            return;
        }
        final Location endLocation = order.getOrderState() == OrderState.Arriving
                ? order.getFromLocation() : order.getToLocation();

        if (endLocation == null || lastKnownLocation == null) {
            return;
        }

        // Routing runs off the main thread; the four doubles are start latitude, start longitude,
        // end latitude and end longitude, read back as p[0] to p[3].
        new AsyncTask<Double, Void, Router.Route>() {
            @Override
            protected Router.Route doInBackground(Double... p) {
                return Application.getInstance().getRouter().getRoute(p[0], p[1], p[2], p[3]);
            }

            @Override
            protected void onPostExecute(Router.Route route) {
                super.onPostExecute(route);

                // The old path is cleared even when the new route is null, so a failed lookup
                // leaves no route drawn.
                if (overlayRect != null) {
                    overlayRect.clearOverlayItems();
                } else {
                    overlayRect = new OverlayRect(mapView.getMapController());
                    mapView.getMapController().getOverlayManager().addOverlay(overlayRect);
                }

                if (route != null) {
                    // Lists.transform returns a lazy view that converts each route point to a
                    // GeoPoint as it is read.
                    overlayRect.setPath(Lists.transform(route.getPoints(),
                            p -> new GeoPoint(p.getLatitude(), p.getLongitude())));
                }
            }
        }.execute(
                lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                endLocation.getLatitude(), endLocation.getLongitude());
    }

    /**
     * Clears and reuses the tap overlay, or creates and registers it the first time after
     * onCreateView. It then rebuilds both lookup maps from scratch.
     */
    private void refreshView() {
        if (ordersOverlay != null) {
            ordersOverlay.clearOverlayItems();
        } else {
            ordersOverlay = new TapOverlay(mapView.getMapController());
            ordersOverlay.setTapOverlayListener(this);
            mapView.getMapController().getOverlayManager().addOverlay(ordersOverlay);
        }

        orderBalloonItems = new HashMap<BalloonItem, Order>();
        orderOverlayItems = new HashMap<OverlayItem, Order>();

        switch (filter) {
            case AllOrders:
                orders = orderRepository.getLocatedOrders();
                break;
            case FreeOrders:
                orders = orderRepository.getFreeLocatedOrders();
                break;
            case MyOrders:
                orders = orderRepository.getMyLocatedOrders();
                break;
        }

        for (Order order : orders) {
            // Every order gets a pickup marker at its from location, which is read without a null
            // check. Own orders use the active icon and other orders the free icon.
            OverlayItem overlayItem = new OverlayItem(
                    new GeoPoint(order.getFromLocation().getLatitude(), order.getFromLocation().getLongitude()),
                    getResources().getDrawable(order.isMine() ? R.drawable.active_order_overlay : R.drawable.free_order_overlay));

            // An own order's pickup marker becomes fromAddressItem, and a destination marker is
            // added only when it has a to location; own orders get no balloon.
            if (order.isMine()) {
                fromAddressItem = overlayItem;

                if (order.getToLocation() != null) {
                    toAddressItem = new OverlayItem(
                            new GeoPoint(order.getToLocation().getLatitude(), order.getToLocation().getLongitude()),
                            getResources().getDrawable(R.drawable.active_order_destination_overlay));

                    ordersOverlay.addOverlayItem(toAddressItem);
                }
            } else {
                BalloonItem balloonItem = new CustomBalloonItem(getActivity(), overlayItem.getGeoPoint());

                // Balloon text is the first letter of each car class label joined by commas, then
                // the serve time and pickup address. For example, Economy and Comfort, a time
                // printed as 14:30 and address Main St 5 give "E,C 14:30, Main St 5".
                balloonItem.setText(StringUtils.join(Lists.transform(order.getCarClasses(), new Function<CarClass, String>() {
                    @Override
                    public String apply(CarClass carClass) {
                        return carClass.getLabel().substring(0, 1);
                    }
                }), ',') + " " + FormatUtil.getOrderTimeFormatter().print(order.getServeDate()) +
                        String.format(", %s", order.getFromAddress()));
                balloonItem.setOnBalloonListener(this);
                overlayItem.setBalloonItem(balloonItem);
                orderBalloonItems.put(balloonItem, order);
            }

            ordersOverlay.addOverlayItem(overlayItem);
            orderOverlayItems.put(overlayItem, order);
        }

        // Markers were changed directly, so the map is asked to redraw.
        mapView.getMapController().notifyRepaint();
    }

    /**
     * The filter is stored even while paused, and onResume applies it through refreshView.
     */
    public void setOrdersFilter(OrdersFilter filter) {
        this.filter = filter;
        if (isResumed()) {
            refreshView();
        }
    }

    /**
     * Looks the id up only among orders from the last refresh and does nothing if it is absent. An
     * own order pans the map to its pickup marker; any other order opens its balloon.
     */
    public void showOnMap(int orderId) {
        Order order = null;
        for (Order it : orders) {
            if (it.getId() == orderId) {
                order = it;
                break;
            }
        }

        if (order == null) return;

        if (order.isMine()) {
            OverlayItem overlayItem = getOverlayItemByOrder(order);
            if (overlayItem != null) {
                mapView.getMapController().setPositionAnimationTo(overlayItem.getGeoPoint());
            }
        } else {
            BalloonItem balloonItem = getBalloonItemByOrder(order);
            if (balloonItem != null) {
                mapView.getMapController().showBalloon(balloonItem);
            }
        }
    }

    /**
     * Only balloons of other orders are mapped, so a click opens OrderActivity with that order's
     * id as an extra.
     */
    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View view) {
        Order order = orderBalloonItems.get(balloonItem);
        if (order != null) {
            Intent intent = new Intent(getActivity(), OrderActivity.class);
            intent.putExtra("com.pelvalin.taxi.extra.ORDER", order.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onBalloonShow(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonHide(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {

    }

    /**
     * Linear search by reference; it finds entries because the map values are the same Order
     * objects held in orders.
     */
    private BalloonItem getBalloonItemByOrder(Order order) {
        for (Map.Entry<BalloonItem, Order> entry : orderBalloonItems.entrySet()) {
            if (entry.getValue() == order) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Same reference search as getBalloonItemByOrder, over every marker from the last refresh.
     */
    private OverlayItem getOverlayItemByOrder(Order order) {
        for (Map.Entry<OverlayItem, Order> entry : orderOverlayItems.entrySet()) {
            if (entry.getValue() == order) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Only stores the position; the next timed refreshRoute uses it, so a move shows on the route
     * within about a minute.
     */
    @Override
    public void onLocationChanged(LocationProvider.Location location) {
        lastKnownLocation = location;
    }
}
