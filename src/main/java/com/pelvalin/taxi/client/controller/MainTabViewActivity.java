/*
 * Extends the shared menu activity into the main screen. onCreate sends an unauthorized session to
 * LoginActivity, starts the application if needed, then sets up the side map, pager and action-bar
 * tabs in that order. Tab selection and page swipes drive each other so both stay on one position,
 * and each tab change also sets the side map's order filter. The connection, GPS, driver-state and
 * order-mode indicators are redrawn in onResumeFragments and then kept current by receivers
 * registered there and removed in onPause, both guarded by started. showOrder sends an order to
 * the visible side map, otherwise to OrderActivity.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.controller.adapter.MainTabPagerAdapter;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Order;

import java.util.Locale;

import ru.lorvalia.common.android.LocationProviderState;

/**
 * Main screen with three tabs mirrored by a ViewPager. It adds an optional side map, present only
 * when the layout has main_sideMapContainer, and connection, GPS and driver-state indicators
 * updated from broadcasts.
 */
public class MainTabViewActivity extends MainMenuActivity implements
        FreeOrdersFragment.MainTabActivity, MyOrdersFragment.MainTabActivity {

    /**
     * Tab captions, added by setupActionBar in the order of the TAB_ positions below.
     */
    private static final String TAB_FREE_ORDERS_TITLE = "Заказы";
    private static final String TAB_MY_ORDERS_TITLE = "Мои заказы";
    private static final String TAB_MESSAGES_TITLE = "Сообщения";

    /**
     * Positions shared by the tabs, the pager pages and filterMap. They must
     * follow the order in which setupActionBar adds the tabs.
     */
    private static final int TAB_FREE_ORDERS = 0;
    private static final int TAB_MY_ORDERS = 1;
    private static final int TAB_MESSAGES = 2;


    /**
     * Bundle key holding the pager's current page across recreation.
     */
    private static final String EXTRA_CURRENT_TAB = "tab";

    private ActionBar actionBar;
    private MainTabPagerAdapter mainTabPagerAdapter;
    private ViewPager viewPager;
    private ImageView connStateView;
    private TextView driverStateView;
    private TextView yandexView;
    private View mapContainer;
    private MapFragment mapFragment;
    private View btShowMap;
    private View btHideMap;
    /**
     * Set only once onCreate passes the authorization check; onPause and onResumeFragments skip
     * all receiver and view work while it is false, as happens after the redirect to
     * LoginActivity.
     */
    private boolean started;

    /**
     * Registered twice in onResumeFragments, with the activity for the system connectivity action
     * and with the local manager for the connection-error action, so it checks the action to tell
     * the two apart.
     */
    private final BroadcastReceiver connChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                refreshNetworkState();
            } else if (intent.getAction().equals("com.pelvalin.taxi.client.intent.UPDATE_CONNECTION_ERROR")) {
                // A connection error shows the not-responding icon directly, without rechecking
                // the device network.
                connStateView.setImageResource(R.drawable.remote_host_not_responding);
            }
        }
    };

    /**
     * Fires on UPDATE_SUCCESS; the connection icon is set back to on first, then the driver state
     * text and the order-mode indicator are redrawn.
     */
    private final BroadcastReceiver driverStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            connStateView.setImageResource(R.drawable.network_on);
            refreshDriverStateView();
            refreshYandex();
        }
    };

    /**
     * Fires on the local GPS_STATUS_CHANGED broadcast and redraws only the GPS icon.
     */
    private final BroadcastReceiver gpsStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            refreshGpsState();
        }
    };

    /**
     * The messages tab shows all orders. Any other position
     * leaves the filter unchanged. Without a side map nothing happens.
     */
    private void filterMap(int selectedTab) {
        if (mapFragment != null) {
            if (selectedTab == TAB_FREE_ORDERS) {
                mapFragment.setOrdersFilter(MapFragment.OrdersFilter.FreeOrders);
            } else if (selectedTab == TAB_MY_ORDERS) {
                mapFragment.setOrdersFilter(MapFragment.OrdersFilter.MyOrders);
            } else if (selectedTab == TAB_MESSAGES) {
                mapFragment.setOrdersFilter(MapFragment.OrdersFilter.AllOrders);
            }
        }
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called only when mapContainer exists: from setupLandscapeView and from the hide button's
     * listener.
     */
    private void hideSideMap() {
        mapContainer.setVisibility(View.GONE);
        btShowMap.setVisibility(View.VISIBLE);
    }

    /**
     * Needs all three: a layout with the container, the container shown, and a map fragment;
     * showOrder relies on this to choose between map and details.
     */
    private boolean isMapVisible() {
        return mapContainer != null
                && mapContainer.getVisibility() == View.VISIBLE
                && mapFragment != null;
    }

    /**
     * Text is the state label followed by the free-order count, e.g. 3 free orders gives "label
     * (3)".
     */
    private void refreshDriverStateView() {
        DriverState driverState = Application.getInstance().getApiFacade().getDriverState();

        driverStateView.setText(
                String.format(Locale.getDefault(), "%s (%d)", driverState.getLabel(), getApiFacade().getOrderRepository().getFreeOrdersCount())
        );
    }

    private void refreshGpsState() {
        ImageView imageView = (ImageView) findViewById(R.id.gps_state);

        imageView.setImageResource(Application.getInstance().getLocationProviderStateProvider().getLocationProviderState() == LocationProviderState.Enabled ?
                R.drawable.location_found : R.drawable.location_off);
    }

    private void refreshNetworkState() {
        ImageView connectionStateView = (ImageView) findViewById(R.id.connection_state);

        // No active network and a network that is not connected both show the offline icon.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            connectionStateView.setImageResource(R.drawable.network_off);
        } else {
            connectionStateView.setImageResource(R.drawable.network_on);
        }
    }

    /**
     * Redraws every indicator from current state, since receivers are unregistered while paused
     * and may have missed broadcasts.
     */
    private void refreshView() {
        refreshDriverStateView();
        refreshGpsState();
        refreshNetworkState();

        refreshYandex();
    }

    @SuppressWarnings("deprecation")
    private void refreshYandex() {
        Application app = Application.getInstance();

        // The view is made visible first and hidden only when neither mode is on; the color tells
        // which modes are on: red for both, green for the km-based mode alone, blue for advance
        // orders alone.
        yandexView.setVisibility(View.VISIBLE);

        if (app.getApiFacade().isYandexOrdersEnabled() && app.getApiFacade().isAdvanceOrdersEnabled()) {
            yandexView.setTextColor(Color.RED);
        } else if (app.getApiFacade().isYandexOrdersEnabled()) {
            yandexView.setTextColor(Color.GREEN);
        } else if (app.getApiFacade().isAdvanceOrdersEnabled()) {
            yandexView.setTextColor(Color.BLUE);
        } else {
            yandexView.setVisibility(View.GONE);
        }
    }

    private void setupActionBar() {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // do nothing
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab and page share one index, so the tab's position drives both the pager page
                // and the map filter.
                int position = tab.getPosition();

                viewPager.setCurrentItem(position);
                filterMap(position);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // do nothing
            }
        };

        // The order of these three calls fixes the positions 0 to 2 that the TAB_ constants refer
        // to.
        actionBar.addTab(actionBar.newTab().setText(TAB_FREE_ORDERS_TITLE).setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab().setText(TAB_MY_ORDERS_TITLE).setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab().setText(TAB_MESSAGES_TITLE).setTabListener(tabListener));
    }

    private void setupLandscapeView() {
        // main_sideMapContainer exists only in some layouts; without it the map fields stay null
        // and every map path below is skipped.
        mapContainer = findViewById(R.id.main_sideMapContainer);

        if (mapContainer != null) {
            // May find a fragment the manager restored; showSideMap creates a new one only when
            // this returns null.
            mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.main_sideMap);

            actionBar.setDisplayShowTitleEnabled(false);

            btShowMap = findViewById(R.id.main_btShowMap);
            btHideMap = findViewById(R.id.main_btHideMap);

            // Initial visibility comes from the stored preference; the two buttons below change
            // visibility without writing it back.
            if (getPreferences().getSideMapEnabled()) {
                showSideMap();
            } else {
                hideSideMap();
            }

            btHideMap.setOnClickListener(v -> hideSideMap());
            btShowMap.setOnClickListener(v -> showSideMap());
        }
    }

    private void setupViewPager() {
        mainTabPagerAdapter = new MainTabPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager)findViewById(R.id.pager);
        viewPager.setAdapter(mainTabPagerAdapter);
        viewPager.setOnPageChangeListener(
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // When swiping between different app sections, select the corresponding tab.
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        );
    }

    private void showSideMap() {
        // Created on first show and added to main_sideMap; later calls reuse the same fragment.
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_sideMap, mapFragment).commit();
        }

        mapContainer.setVisibility(View.VISIBLE);
        btShowMap.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before started is set, so the lifecycle methods below do no receiver or view
        // work for this instance.
        if (!Application.getInstance().getApiFacade().isAuthorized()) {
            finish();
            startActivity(new Intent(MainTabViewActivity.this, LoginActivity.class));
            return;
        }

        if (!Application.getInstance().isRunning()) {
            Application.getInstance().start();
        }

        started = true;
        setContentView(R.layout.main_activity);
        actionBar = getSupportActionBar();

        // The side map is looked up before the tabs so filterMap can reach it, and the pager must
        // exist before setupActionBar, because selecting a tab calls viewPager.setCurrentItem.
        setupLandscapeView();
        setupViewPager();
        setupActionBar();

        connStateView = (ImageView)findViewById(R.id.connection_state);
        driverStateView = (TextView)findViewById(R.id.driver_state);
        yandexView = (TextView) findViewById(R.id.yandex);

        // On a fresh start, opens My orders when the driver already has orders, otherwise Free
        // orders; after recreation the tab comes from onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            if (getApiFacade().getOrderRepository().getMyOrders().isEmpty()) {
                actionBar.selectTab(actionBar.getTabAt(TAB_FREE_ORDERS));
            } else {
                actionBar.selectTab(actionBar.getTabAt(TAB_MY_ORDERS));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(started){
            LocalBroadcastManager broadcastManager = getBroadcastManager();

            // connChanged is removed from both managers because onResumeFragments registers it
            // with each.
            unregisterReceiver(connChanged);
            broadcastManager.unregisterReceiver(connChanged);
            broadcastManager.unregisterReceiver(driverStateChanged);
            broadcastManager.unregisterReceiver(gpsStateChanged);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restores the page saved by onSaveInstanceState; selecting the tab moves the pager and
        // the map filter through the tab listener.
        int tab = state.getInt(EXTRA_CURRENT_TAB);
        actionBar.selectTab(actionBar.getTabAt(tab));
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        if(started){
            // Redraws first so the indicators are current before new broadcasts arrive.
            refreshView();

            LocalBroadcastManager broadcastManager = getBroadcastManager();

            // The system's connectivity broadcast reaches only receivers registered with the
            // activity; the app's own error broadcast comes through the local manager.
            IntentFilter fltConnChanged = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connChanged, fltConnChanged);

            IntentFilter fltConnError = new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_CONNECTION_ERROR");
            broadcastManager.registerReceiver(connChanged, fltConnError);

            IntentFilter fltDriverState = new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS");
            broadcastManager.registerReceiver(driverStateChanged, fltDriverState);

            IntentFilter fltGpsChanged = new IntentFilter("com.pelvalin.taxi.client.intent.GPS_STATUS_CHANGED");
            broadcastManager.registerReceiver(gpsStateChanged, fltGpsChanged);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pager page, which equals the tab position that onRestoreInstanceState selects.
        outState.putInt(EXTRA_CURRENT_TAB, viewPager.getCurrentItem());
    }

    @Override
    public void showOrder(Order order) {
        // With the side map shown the order is located there by its id; otherwise its details
        // screen opens.
        if (isMapVisible()) {
            mapFragment.showOnMap(order.getId());
        } else {
            showOrderDetails(order);
        }
    }

    @Override
    public void showOrderDetails(Order order) {
        Intent intent = new Intent(this, OrderActivity.class);

        // Passes only the order id to OrderActivity, not the order object.
        intent.putExtra("com.pelvalin.taxi.extra.ORDER", order.getId());

        startActivity(intent);
    }
}
