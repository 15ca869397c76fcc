/*
 * Tests the order map screen reached from the main menu after sign-in. openMapAfterSignIn takes
 * the intent the menu item starts, builds OrderMapActivity from it, and keeps the MapView and its
 * controller for the tests. Tests compare overlay items with repository orders. They tap markers
 * by turning a geo point into a screen point and sending a down and up touch pair, then read the
 * balloon and the intents the taps start. In native graphics mode, one test reads drawn pixels to
 * check a route path.
 */
package com.pelvalin.taxi.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.infrastructure.FormatUtil;
import com.pelvalin.taxi.client.map.OverlayRect;
import com.pelvalin.taxi.client.model.Location;
import com.pelvalin.taxi.client.model.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    /**
     * Repository of the application's own facade, filled by the update at sign-in; the map's
     * markers must match it.
     */
    private final OrderRepository orders = application.getApiFacade().getOrderRepository();

    private OrderMapActivity mapActivity;

    private MapView mapView;

    private MapController controller;

    /**
     * Signs in driver1, lets the first update fill the repository and opens the map from the main
     * screen's menu.
     */
    @Before
    public void openMapAfterSignIn() throws Exception {
        ActivityController<MainTabViewActivity> main = standIn.signedInMainScreen();

        shadowOf(main.get()).clickMenuItem(R.id.menu_open_map);
        Intent openMap = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped before the map starts, as when the map covers it.
        main.pause().stop();
        mapActivity = Robolectric.buildActivity(OrderMapActivity.class, openMap).setup().get();
        // Idling lets the map fragment attach and lay out before its view is taken.
        shadowOf(Looper.getMainLooper()).idle();
        // The map layout's root MapView is the fragment's view.
        mapView = (MapView) mapActivity.getSupportFragmentManager().findFragmentByTag("map").getView();
        controller = mapView.getMapController();
    }

    private Order order(int id) {
        return orders.getById(id);
    }

    private static GeoPoint geoPoint(Location location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    /**
     * Taps the map view at the screen point of the geo point, as a finger would.
     */
    private void tap(Location location) {
        // The screen point depends on the current zoom and centre, so it is read at tap time,
        // after any zoom clicks.
        ScreenPoint point = controller.getScreenPoint(geoPoint(location));
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a tap; idling runs the handling queued on
        // the main looper.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.getX(), point.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.getX(), point.getY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes a marker as lat,lon plus the drawable resource id, so expected and drawn markers
     * compare as sorted string lists.
     */
    private static String marker(GeoPoint geoPoint, int drawable) {
        return geoPoint.getLat() + "," + geoPoint.getLon() + " " + drawable;
    }

    @Test
    public void repositoryOrdersBecomeMarkersOfTheirKind() {
        List<String> expected = new ArrayList<>();
        // Each located own order gives two markers, pickup and destination, while a free order
        // gives only its pickup.
        for (Order order : orders.getLocatedOrders()) {
            expected.add(marker(geoPoint(order.getFromLocation()), order.isMine() ? R.drawable.active_order_overlay : R.drawable.free_order_overlay));
            if (order.isMine()) {
                expected.add(marker(geoPoint(order.getToLocation()), R.drawable.active_order_destination_overlay));
            }
        }
        List<String> drawn = new ArrayList<>();
        // The keys of prepareDraw are the overlay items about to be drawn; each drawable's source
        // resource id shows its kind.
        for (Object item : controller.getOverlayManager().prepareDraw().keySet()) {
            OverlayItem overlayItem = (OverlayItem) item;
            drawn.add(marker(overlayItem.getGeoPoint(), shadowOf(overlayItem.getDrawable()).getCreatedFromResId()));
        }
        Collections.sort(expected);
        Collections.sort(drawn);

        // These two contains checks keep the comparison from passing on two empty lists.
        assertTrue(expected.contains(marker(geoPoint(order(101).getFromLocation()), R.drawable.free_order_overlay)));
        assertTrue(expected.contains(marker(geoPoint(order(105).getToLocation()), R.drawable.active_order_destination_overlay)));
        assertEquals(expected, drawn);
    }

    private TextView openBalloonOf(Order order) {
        // At the starting zoom the own order's pickup marker covers the free ones in the centre.
        controller.getZoomInButton().performClick();
        controller.getZoomInButton().performClick();
        tap(order.getFromLocation());
        // A null balloon item would mean the tap hit no marker.
        assertNotNull(controller.getOverlayManager().getBalloonOverlay().getBalloonItem());
        return (TextView) mapView.findViewById(R.id.balloon_item_text);
    }

    @Test
    public void tapOnAnotherOrdersMarkerOpensItsBalloon() {
        Order order = order(101);

        TextView text = openBalloonOf(order);

        // The balloon text joins the order's letters, its serve time in the app's order format and
        // the pickup address.
        assertEquals("Э,К " + FormatUtil.getOrderTimeFormatter().print(order.getServeDate()) + ", Тверская ул., 7", text.getText().toString());
    }

    @Test
    public void balloonTapOpensTheOrder() {
        // The balloon text's parent is the clickable balloon; clicking it starts the order screen
        // for that order, titled with its pickup address.
        TextView text = openBalloonOf(order(101));

        ((View) text.getParent()).performClick();

        Intent intent = shadowOf(mapActivity).getNextStartedActivity();
        OrderActivity orderActivity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        assertEquals("Тверская ул., 7", orderActivity.getTitle().toString());
    }

    @Test
    public void tapOnOwnOrderSendsTheNavigatorIntent() {
        // A ResolveInfo registered for the route intent makes the navigator package resolvable, so
        // the map sends the route to it.
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
        navigator.activityInfo.name = "ru.yandex.yandexnavi.Navigator";
        Intent route = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(route, navigator);
        // Order 105 is the driver's own, so tapping its destination marker asks for a route rather
        // than opening a balloon.
        Location to = order(105).getToLocation();

        tap(to);

        Intent intent = shadowOf(mapActivity).getNextStartedActivity();
        assertEquals(route.getAction(), intent.getAction());
        assertEquals("ru.yandex.yandexnavi", intent.getPackage());
        // The destination goes as lat_to and lon_to extras, compared with zero tolerance since
        // they come from the same doubles.
        assertEquals(to.getLatitude(), intent.getDoubleExtra("lat_to", 0), 0);
        assertEquals(to.getLongitude(), intent.getDoubleExtra("lon_to", 0), 0);
    }

    @Test
    public void tapOnOwnOrderWithoutNavigatorOpensTheStore() {
        // With no navigator registered, tapping the own order's pickup falls back to a market view
        // intent for the navigator package.
        tap(order(105).getFromLocation());

        Intent intent = shadowOf(mapActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=ru.yandex.yandexnavi", intent.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void routeSetOnTheOverlayIsDrawnInBlue() {
        GeoPoint west = new GeoPoint(55.68, 37.55);
        GeoPoint east = new GeoPoint(55.68, 37.70);
        // West and east share a latitude, so both the midpoint 37.625 and 37.58 lie on the
        // straight segment between them.
        ScreenPoint middle = controller.getScreenPoint(new GeoPoint(55.68, 37.625));
        OverlayRect overlayRect = new OverlayRect(controller);
        controller.getOverlayManager().addOverlay(overlayRect);
        // Before the path is set, that pixel must not already be blue, so the later check shows
        // the path was drawn.
        assertNotEquals(Color.BLUE, pixel(middle));

        overlayRect.setPath(Arrays.asList(west, east));

        assertEquals(Color.BLUE, pixel(middle));
        assertEquals(Color.BLUE, pixel(controller.getScreenPoint(new GeoPoint(55.68, 37.58))));
    }

    private int pixel(ScreenPoint point) {
        shadowOf(Looper.getMainLooper()).idle();
        // Draws the whole map view into an ARGB bitmap and samples the pixel at the rounded screen
        // point; idling first lets the overlay's redraw run.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        return bitmap.getPixel(Math.round(point.getX()), Math.round(point.getY()));
    }
}
