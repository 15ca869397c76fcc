package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static com.pelvalin.taxi.client.controller.OrderScreens.clickMenu;
import static com.pelvalin.taxi.client.controller.OrderScreens.confirm;
import static com.pelvalin.taxi.client.controller.OrderScreens.fragment;
import static com.pelvalin.taxi.client.controller.OrderScreens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.api.MemoryOrderRepository;
import com.pelvalin.taxi.client.controller.action.order.AtAddressAction;
import com.pelvalin.taxi.client.controller.action.order.ClientNotOutAction;
import com.pelvalin.taxi.client.controller.action.order.CloseOrderAction;
import com.pelvalin.taxi.client.controller.action.order.CoverMeAction;
import com.pelvalin.taxi.client.controller.action.order.InTransitAction;
import com.pelvalin.taxi.client.controller.action.order.NotifiedAction;
import com.pelvalin.taxi.client.controller.action.order.OpenNavigatorAction;
import com.pelvalin.taxi.client.controller.action.order.SendMessageAction;
import com.pelvalin.taxi.client.map.Router;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private OrderScreens screens;

    @Before
    public void countUpdates() {
        // Rebuilt before every test so that OrderScreens is bound to the current rule instance
        // rather than to an earlier test's server.
        screens = new OrderScreens(standIn);
    }

    /**
     * Robolectric's shadow keeps the resource id each drawable was inflated from, so indicator
     * icons can be compared with R.drawable constants.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Keeps the menu's order and drops hidden items and the map item, so the lists compare only
     * the order actions that are offered.
     */
    private static List<String> visibleActions(MenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).getItemId() != R.id.menu_open_map) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static List<String> visibleButtons(MainTabViewActivity main) {
        // The action buttons live in the my-orders tab's FlowLayout. Each visible child is read as
        // a TextView, and a child of any other type would fail the cast.
        FlowLayout actions = fragment(main, MyOrdersFragment.class).getView().findViewById(R.id.order_actions);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (actions.getChildAt(i).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) actions.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private static String text(android.app.Activity activity, int id) {
        // Searches the whole window's decor view, so ids in the action bar or in any fragment are
        // found as well.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The order screen for order 105, opened by a long press in the "my orders" list.
     */
    private ActivityController<OrderActivity> ownOrderScreen(MainTabViewActivity main) throws InterruptedException {
        // The long press passes position 0 and a null row view, so it opens the first entry of the
        // my-orders list.
        ListView list = fragment(main, MyOrdersFragment.class).getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // open waits until OrderActivity has been started, then builds it from the last such
        // intent and drops any other started intents.
        return screens.open(OrderActivity.class);
    }

    @Test
    public void mainScreenShowsTheTabsTheDriverStateAndTheIndicators() throws Exception {
        // Permission and GPS are set before sign-in, so the GPS indicator can already show "found"
        // on the first screen.
        shadowOf(screens.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps(true);
        // The first main screen is torn down and the app is launched again, as when a driver
        // returns to it.
        screens.signIn().pause().stop().destroy();
        // Back to the app later: the driver's own order is known by now.
        MainTabViewActivity main = (MainTabViewActivity) StandInServer.launch();

        ActionBar tabs = main.getSupportActionBar();
        assertEquals(Arrays.asList("Заказы", "Мои заказы", "Сообщения"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        // Index 1 is the "Мои заказы" tab, which the main screen selects itself on this launch.
        assertEquals(1, tabs.getSelectedNavigationIndex());
        assertEquals("Доезд (2)", text(main, R.id.driver_state));
        assertEquals(R.drawable.network_on, drawable(main.findViewById(R.id.connection_state)));
        assertEquals(View.GONE, main.findViewById(R.id.yandex).getVisibility());

        assertEquals(R.drawable.location_found, drawable(main.findViewById(R.id.gps_state)));
        gps(false);
        assertEquals(R.drawable.location_off, drawable(main.findViewById(R.id.gps_state)));
        gps(true);
        assertEquals(R.drawable.location_found, drawable(main.findViewById(R.id.gps_state)));

        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the broadcast makes the app re-read connectivity. idle runs the
        // receiver on the main looper before the icon is checked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        OrderScreens.idle();
        assertEquals(R.drawable.network_off, drawable(main.findViewById(R.id.connection_state)));

        // The flag only reaches the screen through an update cycle, which is why runUpdate follows
        // before the indicator is read.
        screens.application.getApiFacade().enableYandexOrders("5");
        screens.runUpdate();
        TextView yandex = main.findViewById(R.id.yandex);
        assertEquals(View.VISIBLE, yandex.getVisibility());
        assertEquals(Color.GREEN, yandex.getCurrentTextColor());
    }

    /**
     * Switches the GPS provider on or off as the system does.
     */
    private void gps(boolean enabled) {
        // Only the shadow's provider state changes. idle then lets any main-looper work queued by
        // the change run before the caller asserts.
        LocationManager locationManager = (LocationManager) screens.application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        OrderScreens.idle();
    }

    @Test
    public void freeOrderRowsOpenTheOrderOnTapAndOnLongPress() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        main.getSupportActionBar().getTabAt(0).select();
        ListView list = fragment(main, FreeOrdersFragment.class).getListView();

        // Taken from the repository, so the expected ids follow the list's order rather than fixed
        // numbers.
        List<Order> free = screens.application.getApiFacade().getOrderRepository().getFreeOrders();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is built directly from the adapter to read its address, car classes and cashless
        // icon.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Тверская ул., 7", ((TextView) row.findViewById(R.id.from_address)).getText().toString());
        assertEquals("Э,К", ((TextView) row.findViewById(R.id.order_class)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.is_cashless).getVisibility());

        // A tap at position 1 must start OrderActivity for free.get(1).
        list.performItemClick(row, 1, 1);
        assertEquals(free.get(1).getId(), screens.started(OrderActivity.class).getIntExtra("com.pelvalin.taxi.extra.ORDER", 0));
        // The long press passes the view of row 1 but position 0, and the expected id is
        // free.get(0). The listener therefore goes by position, not by the view it is given.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        assertEquals(free.get(0).getId(), screens.started(OrderActivity.class).getIntExtra("com.pelvalin.taxi.extra.ORDER", 0));
    }

    @Test
    @Config(qualifiers = "land")
    public void sideMapOpensOnTheOwnOrdersOfTheSelectedTab() throws Exception {
        // A second launch after sign-in in landscape, where the main layout has a side map
        // fragment.
        screens.signIn().pause().stop().destroy();
        MainTabViewActivity main = (MainTabViewActivity) StandInServer.launch();
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());

        MapFragment side = fragment(main, MapFragment.class);
        View map = side.getView();
        // The own order gives two markers, one for the pickup overlay and one for the destination
        // overlay. Both lists are sorted, so their draw order does not matter.
        assertEquals(Arrays.asList(R.drawable.active_order_destination_overlay, R.drawable.active_order_overlay), markers(map));

        // A map view made again for the same fragment gets the markers too.
        main.getSupportFragmentManager().beginTransaction().detach(side).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(side).commitNow();
        assertNotSame(map, side.getView());
        assertEquals(Arrays.asList(R.drawable.active_order_destination_overlay, R.drawable.active_order_overlay), markers(side.getView()));
    }

    private static List<Integer> markers(View map) {
        List<Integer> markers = new ArrayList<>();
        // prepareDraw's keys are the items about to be drawn. Each is cast to OverlayItem and
        // mapped to the resource id of its icon.
        for (Object item : ((MapView) map).getMapController().getOverlayManager().prepareDraw().keySet()) {
            markers.add(shadowOf(((OverlayItem) item).getDrawable()).getCreatedFromResId());
        }
        // A null comparator sorts the Integers in natural, ascending order.
        markers.sort(null);
        return markers;
    }

    @Test
    @Config(qualifiers = "land")
    public void freeOrderTapOpensItsBalloonOnTheSideMap() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        main.getSupportActionBar().getTabAt(0).select();
        ListView list = fragment(main, FreeOrdersFragment.class).getListView();
        // Drains the intents queued so far, so the final assertNull sees only what the tap
        // started.
        while (shadowOf(screens.application).getNextStartedActivity() != null) {
            // drops what the sign-in started
        }

        // In landscape, a tap on the free order at position 1 opens its balloon on the side map
        // instead of starting the order screen.
        list.performItemClick(null, 1, 1);

        MapView map = (MapView) fragment(main, MapFragment.class).getView();
        assertNotNull(map.getMapController().getOverlayManager().getBalloonOverlay().getBalloonItem());
        // Only the end of the balloon text is fixed by this test, namely the order's pickup
        // address.
        assertTrue(text(map, R.id.balloon_item_text).endsWith(", Тверская ул., 7"));
        assertNull(shadowOf(screens.application).getNextStartedActivity());
    }

    @Test
    public void myOrdersButtonsRunTheActionsOfTheFirstOwnOrdersState() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        main.getSupportActionBar().getTabAt(1).select();

        // The driver has exactly one own order, so the buttons belong to its state.
        assertEquals(1, fragment(main, MyOrdersFragment.class).getListAdapter().getCount());
        assertEquals(Arrays.asList("Подстраховка", "Сообщение", "На адресе", "Открыть навигатор"), visibleButtons(main));

        // "На адресе" asks for confirmation. The state has changed only after the confirm and a
        // following update, when the button set turns to the at-address one.
        StandInServer.button(main.getWindow().getDecorView(), "На адресе").performClick();
        confirm(main.getString(R.string.confirmation), main.getString(R.string.text_at_address));
        // The app's requests run one after another, so this update follows the state change.
        screens.runUpdate();
        assertEquals(Arrays.asList("Не вышли", "Сообщение", "Оповещен", "Открыть навигатор"), visibleButtons(main));

        StandInServer.button(main.getWindow().getDecorView(), "Не вышли").performClick();
        // "Не вышли" sends its command without a confirm dialog. The event has type 2 and no body.
        screens.awaitEvent("command type=2 order=105 body=null");
    }

    @Test
    public void orderScreenShowsTheOrderAndSendsItsCommands() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        OrderActivity order = ownOrderScreen(main).get();

        assertEquals("Пятницкая ул., 12", order.getTitle().toString());
        assertEquals("Доезд", text(order, R.id.order_state));
        assertEquals("ул. Ленинская Слобода, 26", text(order, R.id.to_address));
        assertEquals("Подъезд со двора", text(order, R.id.driver_comment));
        assertEquals("Мария", text(order, R.id.client_name));
        assertEquals("Эконом", text(order, R.id.order_class));
        // The take button is hidden on the driver's own order.
        assertEquals(View.GONE, order.findViewById(R.id.take_order).getVisibility());
        assertEquals(Arrays.asList("Подстраховка", "Сообщение", "На адресе", "Открыть навигатор"),
                visibleActions(OrderScreens.menu(order)));

        // Cover-me offers a list of choices, and the picked "15" is sent as the body of a type 3
        // command.
        clickMenu(order, CoverMeAction.ID);
        pick("15");
        screens.awaitEvent("command type=3 order=105 body=15");

        // A preset message goes out as the body of a type 4 command.
        clickMenu(order, SendMessageAction.ID);
        pick("Поломка");
        screens.awaitEvent("command type=4 order=105 body=Поломка");

        clickMenu(order, SendMessageAction.ID);
        pick("Другое");
        // "Другое" opens a free-text screen instead of sending at once, and menu_done sends the
        // typed text with the same command type.
        ActivityController<SendMessageActivity> message = screens.open(SendMessageActivity.class);
        ((TextView) message.get().findViewById(R.id.message_body)).setText("Буду через 5 минут");
        clickMenu(message.get(), R.id.menu_done);
        screens.awaitEvent("command type=4 order=105 body=Буду через 5 минут");
        // The message screen finishes by itself after sending. It is only torn down after that, so
        // its lifecycle ends cleanly.
        await(message.get()::isFinishing);
        message.pause().stop().destroy();

        // The navigator is shown the way to the pickup.
        Intent navigator = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        // Registering a ResolveInfo makes the package manager resolve the navigator intent, so the
        // action can start it.
        shadowOf(order.getPackageManager()).addResolveInfoForIntent(navigator, new ResolveInfo());
        clickMenu(order, OpenNavigatorAction.ID);
        Intent route = shadowOf(screens.application).getNextStartedActivity();
        assertEquals("ru.yandex.yandexnavi", route.getPackage());
        // The route target is the pickup point, with coordinates compared to within 1e-9.
        assertEquals(55.7420, route.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(37.6290, route.getDoubleExtra("lon_to", 0), 1e-9);
    }

    /**
     * Opens the order screen, runs a state action from its menu, confirms it and lets the update
     * bring the new state.
     */
    private void changeState(MainTabViewActivity main, int actionId, int promptId, OrderState reached) throws Exception {
        // Each call opens a fresh order screen, because the screen finishes after a confirmed
        // state action.
        ActivityController<OrderActivity> order = ownOrderScreen(main);
        clickMenu(order.get(), actionId);
        confirm(main.getString(R.string.confirmation), main.getString(promptId));
        await(order.get()::isFinishing);
        order.pause().stop().destroy();
        // The repository holds the new state only after the next update cycle. Order 105 is fixed
        // here.
        screens.runUpdate();
        assertEquals(reached, screens.application.getApiFacade().getOrderRepository().getById(105).getOrderState());
    }

    @Test
    public void orderScreenMovesTheOrderThroughItsStatesToClosing() throws Exception {
        MainTabViewActivity main = screens.signIn().get();

        // The state chain for order 105 goes Arriving, AtAddress, Notified and InTransit, and each
        // step uses its own confirm prompt.
        changeState(main, AtAddressAction.ID, R.string.text_at_address, OrderState.AtAddress);
        ActivityController<OrderActivity> atAddress = ownOrderScreen(main);
        assertEquals(Arrays.asList("Не вышли", "Сообщение", "Оповещен", "Открыть навигатор"),
                visibleActions(OrderScreens.menu(atAddress.get())));
        // "Не вышли" only sends a command and leaves the order at AtAddress, so the next step
        // still starts from that state.
        clickMenu(atAddress.get(), ClientNotOutAction.ID);
        screens.awaitEvent("command type=2 order=105 body=null");
        atAddress.pause().stop().destroy();
        changeState(main, NotifiedAction.ID, R.string.text_notified, OrderState.Notified);
        changeState(main, InTransitAction.ID, R.string.text_in_transit, OrderState.InTransit);

        OrderActivity inTransit = ownOrderScreen(main).get();
        // While in transit, cover-me is gone and the close action "Исполнен" appears.
        assertEquals(Arrays.asList("Сообщение", "Исполнен", "Открыть навигатор"), visibleActions(OrderScreens.menu(inTransit)));
        clickMenu(inTransit, CloseOrderAction.ID);
        // Closing starts CloseOrderActivity. started waits until that intent is there.
        screens.started(CloseOrderActivity.class);
    }

    @Test
    public void freeOrderIsTakenFromItsScreen() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        main.getSupportActionBar().getTabAt(0).select();
        ListView list = fragment(main, FreeOrdersFragment.class).getListView();
        // Opens free order 101 at position 1. In portrait the tap starts the order screen.
        list.performItemClick(null, 1, 1);
        OrderActivity order = screens.open(OrderActivity.class).get();
        assertEquals("Тверская ул., 7", order.getTitle().toString());
        // A free order offers only the take action.
        assertEquals(Arrays.asList("Взять"), visibleActions(OrderScreens.menu(order)));

        order.findViewById(R.id.take_order).performClick();

        await(order::isFinishing);
        screens.runUpdate();
        // After taking it and one update, order 101 is in the Arriving state.
        assertEquals(OrderState.Arriving, screens.application.getApiFacade().getOrderRepository().getById(101).getOrderState());
    }

    @Test
    public void orderScreenFollowsTheServerUntilTheOrderIsGone() throws Exception {
        MainTabViewActivity main = screens.signIn().get();
        OrderActivity order = ownOrderScreen(main).get();

        // The server edit only reaches the open screen through an update cycle, after which both
        // the address and the state text change.
        standIn.server.editOrder(105, "{\"toAddress\":\"Профсоюзная ул., 1\",\"orderState\":\"AtAddress\"}");
        screens.runUpdate();
        assertEquals("Профсоюзная ул., 1", text(order, R.id.to_address));
        assertEquals("На адресе", text(order, R.id.order_state));

        // Once cancelled, the order is no longer valid for the screen, which shows the
        // invalid-order toast and finishes.
        standIn.server.editOrder(105, "{\"orderState\":\"Cancelled\"}");
        screens.runUpdate();
        assertEquals(order.getString(R.string.invalid_order), ShadowToast.getTextOfLatestToast());
        assertTrue(order.isFinishing());
    }

    @Test
    public void orderWithARouteAndNoServeDateOpens() {
        // The JSON has only an id, a state and an address, so every other field keeps its Gson
        // default.
        Order order = new Gson().fromJson("{\"id\":7,\"orderState\":\"Free\",\"fromAddress\":\"Тверская ул., 7\"}", Order.class);
        // A fixed route of 5000 m and 1200 s with no points is attached, so the screen has a route
        // to show for an order without a serve date.
        order.setRoute(new Router.Route() {
            public int getDistanceMeters() { return 5000; }
            public int getDurationSeconds() { return 1200; }
            public List<Router.Route.Point> getPoints() { return new ArrayList<>(); }
        });
        ((MemoryOrderRepository) screens.application.getApiFacade().getOrderRepository()).setOrders(Arrays.asList(order));

        // The screen is built directly from an intent carrying order id 7. setup must not throw,
        // and the title must be the pickup address.
        OrderActivity screen = Robolectric.buildActivity(OrderActivity.class,
                new Intent(screens.application, OrderActivity.class).putExtra("com.pelvalin.taxi.extra.ORDER", 7)).setup().get();

        assertEquals("Тверская ул., 7", screen.getTitle().toString());
    }
}
