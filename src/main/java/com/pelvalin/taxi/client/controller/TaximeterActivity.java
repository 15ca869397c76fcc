/*
 * Shows a live taximeter screen for the current order and keeps it in step with the shared
 * Taximeter, OrderServices and UpdateService.currentOrder state. refreshView fills every field
 * from those sources, or blanks them and disables the controls when there is no current order. It
 * runs on each resume and on each local TAXIMETER_UPDATED broadcast; the receiver is registered in
 * onResumeFragments and removed in onPause. The options menu offers opening or closing the order,
 * a dialog confirms clearing the distance, and the services button loads the order's services from
 * the API before opening the services editor.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderRepository;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.api.response.PrepareCloseOrderResponse;
import com.pelvalin.taxi.client.controller.action.order.CloseOrderAction;
import com.pelvalin.taxi.client.controller.interaction.AlertDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.ConfirmationDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.EditOrderServicesDialogFragment;
import com.pelvalin.taxi.client.infrastructure.UpdateService;
import com.pelvalin.taxi.client.model.OrderState;
import com.pelvalin.taxi.client.model.Tariff;
import com.pelvalin.taxi.client.model.Taximeter;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TaximeterActivity extends MainMenuActivity {

    /**
     * Fragment tag for the clear-distance confirmation; onPositiveClick matches this tag to tell
     * that dialog from those handled by the parent activity.
     */
    private static final String CONFIRMATION_CLEAR_FULL_DISTANCE = "CLEAR_FULL_DISTANCE";

    /**
     * Taken from the Application singleton when the activity is built, so this screen reads and
     * changes the same taximeter, services and order data as the rest of the app.
     */
    private final Taximeter taximeter = Application.getInstance().getTaximeter();
    private final OrderServices orderServices = Application.getInstance().getOrderServices();
    private final OrderRepository orderRepository = Application.getInstance().getApiFacade().getOrderRepository();

    private TextView fullDistanceView;
    private ToggleButton regionToggle;
    private TextView carClassView;
    private TextView minPriceView;
    private TextView inTransitRegionDistanceView;
    private TextView orderTimeView;
    private TextView inTransitTimeView;
    private TextView totalView;
    private TextView formulaView;
    private Button servicesButton;
    private TextView servicesView;
    private TextView tariffView;

    /**
     * Redraws the whole screen on each taximeter broadcast; it is only registered between
     * onResumeFragments and onPause.
     */
    private final BroadcastReceiver taximeterUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };

    /**
     * Does nothing without a current order; after CloseOrderAction runs its completion callback,
     * the activity finishes.
     */
    private void onMenuCloseOrder() {
        if (UpdateService.currentOrder != null) {
            new CloseOrderAction(orderServices).execute(this, UpdateService.currentOrder.getId(), () -> {
                finish();
            });
        }
    }

    private void onMenuCurrentOrder() {
        final Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
        // Opens the first order from the repository, not UpdateService.currentOrder, passed by id
        // under the ORDER extra.
        intent.putExtra("com.pelvalin.taxi.extra.ORDER", orderRepository.getMyFirstOrder().getId());
        startActivity(intent);
    }

    /**
     * Reads UpdateService.currentOrder again on each call, so the screen switches between the
     * filled and blank layouts as the order appears or goes away.
     */
    private void refreshView() {
        // Forces onPrepareOptionsMenu to run again so the order menu items follow the current
        // order state.
        supportInvalidateOptionsMenu();
        // Distance is shown whether or not an order exists, with one decimal place, e.g. 12.34
        // becomes "12.3" plus the km string.
        fullDistanceView.setText(String.format(Locale.getDefault(), "%.1f %s",
                taximeter.getInTransitDistanceKm(), getString(R.string.km)));
        if (UpdateService.currentOrder != null) {
            carClassView.setText(Application.getInstance().getApiFacade().getCarClass());
            final Tariff tariff = taximeter.getTariff();
            minPriceView.setText(String.format(Locale.getDefault(), "%.0f %s", tariff.getMinimalPrice(),
                    getString(R.string.rubles)));
            tariffView.setText(tariff.getName());
            regionToggle.setEnabled(true);
            // Shown with no decimals, so 4.6 km displays as "5".
            inTransitRegionDistanceView.setText(String.format(Locale.getDefault(),
                    "%.0f %s", taximeter.getInTransitDistanceKmRegionForPayment(),
                    getString(R.string.km)));
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            orderTimeView.setText(formatter.print(taximeter.getOrderStartTime()));
            // Prints hours and then minutes, each followed by its suffix; zero fields are left out
            // by Joda's default print rules.
            final PeriodFormatter periodFormatter = new PeriodFormatterBuilder().appendHours().appendSuffix(" ч ").
                    appendMinutes().appendSuffix(" мин").toFormatter();
            inTransitTimeView.setText(periodFormatter.print(taximeter.getTimeInTransit().toPeriod()));
            totalView.setText(String.format(Locale.getDefault(), "%.0f %s",
                    taximeter.getTotalPriceWithDiscount(), getString(R.string.rubles)));
            // The order of these arguments must match the placeholders in the taximeter_formula
            // string resource, because String.format fills them by position.
            formulaView.setText(String.format(getString(R.string.taximeter_formula),
                    tariff.getMinimalPrice(),
                    taximeter.getServeDistanceKmRegionForPayment(),
                    tariff.getServePricePerKmRegion(),
                    Math.max(taximeter.getTimeInTransit().getStandardMinutes(), tariff.getDelayInMinutes()),
                    tariff.getDelayInMinutes(),
                    tariff.getMinutePrice(),
                    taximeter.getInTransitDistanceKmRegionForPayment(),
                    tariff.getPricePerKmAfterMkad(),
                    taximeter.getPaidDistanceKmForPayment(),
                    tariff.getPricePerKm(),
                    taximeter.getInTransitDistanceKmWithSpeedLowerThenThresholdSpeedForPayment(),
                    tariff.getPricePerKmForSpeedLowerThenThresholdSpeed(),
                    taximeter.getInTransitDistanceKmWithSpeedHigherThenThresholdSpeedForPayment(),
                    tariff.getPricePerKmForSpeedHigherThenThresholdSpeed(),
                    taximeter.getDiscount()));

            servicesButton.setEnabled(true);
            // Adapts the used-service list into lines of "name - price" plus the rubles string,
            // which StringUtils.join reads once and separates with newlines.
            servicesView.setText(StringUtils.join(new Iterator<String>() {
                private final Iterator<OrderServices.OrderServiceUsage> iterator = orderServices.getUsed().iterator();

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public String next() {
                    final OrderServices.OrderServiceUsage next = iterator.next();
                    return next.getService().getName() + " - " + next.getPrice() + getString(R.string.rubles);
                }

                // Left empty because join only reads forward and never removes.
                @Override
                public void remove() {
                }
            }, "\n"));

            // Syncs the toggle to the taximeter's region flag each time the screen is refreshed.
            regionToggle.setChecked(taximeter.isRegion());
        } else {
            // Without a current order every order-specific field is blanked and both controls are
            // disabled, so stale values from an earlier order are not left on screen.
            carClassView.setText("");
            minPriceView.setText("");
            tariffView.setText("");
            regionToggle.setEnabled(false);
            inTransitRegionDistanceView.setText("");
            orderTimeView.setText("");
            inTransitTimeView.setText("");
            formulaView.setText("");
            totalView.setText("");
            servicesView.setText("");
            servicesButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taximeter);

        regionToggle = (ToggleButton) findViewById(R.id.outside_mkad_mode);
        fullDistanceView = (TextView) findViewById(R.id.full_distance);
        carClassView = (TextView) findViewById(R.id.car_class);
        minPriceView = (TextView) findViewById(R.id.taximeter_min_price);
        inTransitRegionDistanceView = (TextView) findViewById(R.id.outside_mkad_km);
        servicesButton = (Button) findViewById(R.id.select_order_services);
        servicesView = (TextView) findViewById(R.id.order_services);
        tariffView = (TextView) findViewById(R.id.tariff);
        orderTimeView = (TextView) findViewById(R.id.order_time);
        inTransitTimeView = (TextView) findViewById(R.id.time_in_transit);
        totalView = (TextView) findViewById(R.id.total);
        formulaView = (TextView) findViewById(R.id.taximeter_formula);

        // Only shows the confirmation; the distance is cleared in onPositiveClick once the user
        // confirms.
        findViewById(R.id.clear_full_distance).setOnClickListener(view -> {
            ConfirmationDialogFragment.newInstance(getString(R.string.taximeter_clear_full_distance), null,
                    getString(R.string.ok), getString(R.string.cancel)).show(getSupportFragmentManager(),
                    CONFIRMATION_CLEAR_FULL_DISTANCE);
        });

        servicesButton.setOnClickListener(view -> {
            // Both conditions are needed; if either fails, an alert explains that the services
            // cannot be edited.
            if (Application.getInstance().getApiFacade().canEditServices() && UpdateService.currentOrder != null) {
                // Asks the server to prepare closing the order to get its service lists, showing
                // the loading_services message while the request runs.
                ApiWraps.defaultWrap(Application.getInstance().getApiFacade().prepareCloseOrder(UpdateService.currentOrder.getId()),
                        TaximeterActivity.this, getString(R.string.loading_services))
                        .response((PrepareCloseOrderResponse response) -> {
                            if (response.isSuccess()) {
                                // Converts the server's selected and unselected lists into
                                // OrderService values; Guava's Lists.transform gives lazy views,
                                // so each element is converted when it is read.
                                orderServices.setByDispatcher(
                                        Lists.transform(response.getSelectedServices(),
                                                input -> new OrderServices.OrderService(input.getCode(), input.getName(), input.getPrice(),
                                                        input.isEditable(), input.isDeletable())),
                                        Lists.transform(response.getNotSelectedServices(),
                                                input -> new OrderServices.OrderService(input.getCode(), input.getName(), input.getPrice(),
                                                        input.isEditable(), input.isDeletable())));

                                // Only opened after the services were stored, so the editor works
                                // on the server's lists; an unsuccessful response opens nothing.
                                EditOrderServicesDialogFragment.newInstance().show(getSupportFragmentManager(), null);
                            }
                        });
            }else {
                AlertDialogFragment.newInstance(getString(R.string.can_not_edit_order_services_title),
                        getString(R.string.can_not_edit_order_services_message)).show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item is passed to MainMenuActivity.
        switch (item.getItemId()) {
            case R.id.menu_current_order:
                onMenuCurrentOrder();
                break;
            case R.id.menu_close_order:
                onMenuCloseOrder();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops redraws while the activity is not in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taximeterUpdated);
    }

    @Override
    public void onPositiveClick(ConfirmationDialogFragment fragment) {
        // Only the clear-distance dialog is handled here; any other tag goes to the parent's
        // handler.
        if (CONFIRMATION_CLEAR_FULL_DISTANCE.equals(fragment.getTag())) {
            taximeter.clearFullDistance();
        } else {
            super.onPositiveClick(fragment);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Current order" is shown whenever an order exists, "close order" only while that order
        // is in transit.
        if (UpdateService.currentOrder != null) {
            menu.findItem(R.id.menu_current_order).setVisible(true);
            if (UpdateService.currentOrder.getOrderState() == OrderState.InTransit) {
                menu.findItem(R.id.menu_close_order).setVisible(true);
            }
        }
        // These shared main-menu items are always hidden on this screen, whatever the order state.
        menu.findItem(R.id.menu_preferences).setVisible(false);
        menu.findItem(R.id.menu_exit).setVisible(false);
        menu.findItem(R.id.menu_taximeter).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Redraws first so the screen is current before broadcasts begin to arrive.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        refreshView();
        LocalBroadcastManager.getInstance(this).registerReceiver(taximeterUpdated,
                new IntentFilter("com.pelvalin.taxi.client.intent.TAXIMETER_UPDATED"));
    }
}
