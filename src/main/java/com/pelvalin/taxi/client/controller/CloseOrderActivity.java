/*
 * Shows the taximeter's figures for the current order and lets the driver correct the payable
 * region distance, edit the used services and then close the order. Values are read from the
 * shared taximeter when the screen is created, and refreshView redraws the services and price
 * lines whenever a taximeter-updated broadcast arrives while the activity is in the foreground.
 * Closing takes two server calls in a fixed order. onCloseOrder sends completeCloseOrder, and a
 * successful response opens a confirmation dialog showing the discount and total. A positive
 * answer then makes onPositiveClick set the order state to Done, and the screen finishes only when
 * that call succeeds.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.CloseOrderServiceDto;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.api.response.CompleteCloseOrderResponse;
import com.pelvalin.taxi.client.controller.interaction.AlertDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.ConfirmationDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.EditOrderServicesDialogFragment;
import com.pelvalin.taxi.client.infrastructure.UpdateService;
import com.pelvalin.taxi.client.model.OrderState;
import com.pelvalin.taxi.client.model.Taximeter;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import ru.lorvalia.common.android.DefaultTextWatcher;

public class CloseOrderActivity extends BaseFragmentActivity {
    /**
     * Application-wide taximeter captured when the activity object is constructed; this screen
     * reads every displayed figure from it and writes the edited region distance back into it.
     */
    private final Taximeter taximeter = Application.getInstance().getTaximeter();
    private TextView servicesView;
    private TextView inTransitPriceRegionView;
    private TextView totalPriceView;

    /**
     * Tag given to the close-order confirmation dialog, so onPositiveClick can tell that dialog
     * apart from others handled by the base class.
     */
    private static final String CONFIRMATION_CLOSE_ORDER = "CLOSE_ORDER";

    /**
     * Called only after a successful completeCloseOrder response; the message template is filled
     * with the response's discount margin and total, in that order, and the dialog's tag routes
     * the OK button to onPositiveClick.
     */
    private void handleOrderClosing(CompleteCloseOrderResponse response) {
        ConfirmationDialogFragment.newInstance(
                getString(R.string.close_order_confirmation_title),
                String.format(
                        getString(R.string.close_order_confirmation_message),
                        response.discountMargin,
                        response.total
                ),
                getString(R.string.ok),
                getString(R.string.cancel)
        ).show(getSupportFragmentManager(), CONFIRMATION_CLOSE_ORDER);
    }

    /**
     * Does nothing when there is no current order. Both prices are rounded up before the int cast,
     * so 359.2 is sent as 360 and 360.0 stays 360; the distance figures are passed as the
     * taximeter returns them.
     */
    private void onCloseOrder() {
        if (UpdateService.currentOrder != null) {
            // Guava's Lists.transform yields a lazy view, so each used service is turned into a
            // DTO only when the list is read, and each DTO reads the code and price from its usage
            // when asked.
            ApiWraps.defaultWrap(
                    Application.getInstance().getApiFacade().completeCloseOrder(
                            UpdateService.currentOrder.getId(),
                            (int) Math.ceil(taximeter.getTotalPriceWithoutRegion()),
                            (int) Math.ceil(taximeter.getInTransitRegionPrice()),
                            taximeter.getInTransitDistanceKmCityForPayment(),
                            taximeter.getInTransitDistanceKmRegionForPayment(),
                            taximeter.getPaidDistanceKmForPayment(),
                            taximeter.getInTransitDistanceKmWithSpeedLowerThenThresholdSpeedForPayment(),
                            taximeter.getInTransitDistanceKmWithSpeedHigherThenThresholdSpeedForPayment(),
                            taximeter.getServeDistanceKmRegionForPayment(),
                            Lists.transform(
                                    Application.getInstance().getOrderServices().getUsed(),
                                    new Function<OrderServices.OrderServiceUsage, CloseOrderServiceDto>() {

                                        @Override
                                        public CloseOrderServiceDto apply(final OrderServices.OrderServiceUsage orderService) {
                                            return new CloseOrderServiceDto() {
                                                @Override
                                                public int getCode() {
                                                    return orderService.getService().getCode();
                                                }

                                                @Override
                                                public int getPrice() {
                                                    return orderService.getPrice();
                                                }
                                            };
                                        }
                                    }
                            )
                    ),
                    this,
                    getString(R.string.executing_request)
            ).response(
                    new com.pelvalin.taxi.client.util.Callback<CompleteCloseOrderResponse>() {
                        @Override
                        public void handle(CompleteCloseOrderResponse response) {
                            // An unsuccessful response ends the flow here, leaving the order open
                            // and the screen unchanged.
                            if (response.isSuccess()) {
                                handleOrderClosing(response);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Prints price per km times region distance equals region price, with no decimals, for example
     * "30x12=360".
     */
    private void refreshInTransitPriceRegionView() {
        // %.0f rounds each value to a whole number, so a region distance of 12.6 prints as 13 even
        // though the price was computed from the unrounded figures.
        inTransitPriceRegionView.setText(String.format(
                        Locale.getDefault(),
                        "%.0fx%.0f=%.0f",
                        taximeter.getTariff().getPricePerKmAfterMkad(),
                        taximeter.getInTransitDistanceKmRegionForPayment(),
                        taximeter.getInTransitRegionPrice()
                )
        );
    }

    /**
     * Shows the taximeter's rounded total after discount; %.0f drops any remaining fraction.
     */
    private void refreshTotalPriceView() {
        totalPriceView.setText(
                String.format(Locale.getDefault(), "%.0f", taximeter.getRoundedTotalPriceWithDiscount())
        );
    }

    /**
     * Runs on every taximeter-updated broadcast. With no current order it calls finish(), and the
     * rest of the method still runs and updates the views.
     */
    private void refreshView() {
        if (UpdateService.currentOrder == null) {
            finish();
        }

        // Each used service becomes one line of the form "name - price" followed by the rubles
        // string. With no used services the join yields an empty string, which defaultIfEmpty
        // replaces with the no-services text.
        servicesView.setText(
                StringUtils.defaultIfEmpty(
                        StringUtils.join(
                                new Iterator<String>() {
                                    // A new iterator over the used services is taken each time
                                    // refreshView runs, so the text reflects the list as it is at
                                    // that moment.
                                    private final Iterator<OrderServices.OrderServiceUsage> iterator =
                                            Application.getInstance().getOrderServices().getUsed().iterator();

                                    @Override
                                    public boolean hasNext() {
                                        return iterator.hasNext();
                                    }

                                    @Override
                                    public String next() {
                                        OrderServices.OrderServiceUsage usage = iterator.next();

                                        return usage.getService().getName() + " - " + usage.getPrice() +
                                                getString(R.string.rubles);
                                    }

                                    // Left empty, because join only reads the iterator and never
                                    // removes from it.
                                    @Override
                                    public void remove() {
                                    }
                                }, "\n"
                        ),
                        getString(R.string.close_order_no_services)
                )
        );

        // The region price and the total depend on taximeter values that may have changed since
        // the last draw.
        refreshInTransitPriceRegionView();
        refreshTotalPriceView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.close_order);

        setTitle("Закрытие заказа");

        servicesView = (TextView) findViewById(R.id.close_order_services);

        // Whether services may be edited is decided by the API facade. When it refuses, only an
        // alert explaining this is shown.
        findViewById(R.id.close_order_edit_services).setOnClickListener(
                editView -> {
                    if (Application.getInstance().getApiFacade().canEditServices()) {
                        EditOrderServicesDialogFragment.newInstance().show(getSupportFragmentManager(), null);

                    } else {
                        AlertDialogFragment.newInstance(
                                getString(R.string.can_not_edit_order_services_title),
                                getString(R.string.can_not_edit_order_services_message)
                        ).show(getSupportFragmentManager(), null);
                    }
                }

        );

        ((TextView) findViewById(R.id.close_order_serve_distance)).setText(
                String.format(Locale.getDefault(), "%.0f", taximeter.getServeDistanceKm())
        );

        ((TextView) findViewById(R.id.close_order_serve_distance_region)).setText(
                String.format(
                        Locale.getDefault(),
                        "%.0f",
                        taximeter.getServeDistanceKmRegionForPayment()
                )
        );

        ((TextView) findViewById(R.id.close_order_in_transit_time)).setText(
                String.valueOf(taximeter.getTimeInTransit().getStandardMinutes())
        );

        // This row and the price row below are hidden together when the tariff has no per-km price
        // after the boundary.
        View inTransitDistanceRowView =
                findViewById(R.id.close_order_row_in_transit_distance_region);

        EditText distanceRegionView =
                (EditText) findViewById(R.id.close_order_in_transit_distance_region);

        // The int cast truncates, so 12.9 km shows as 12. The text is set before the watcher is
        // attached, so this initial value does not trigger a write back into the taximeter.
        distanceRegionView.setText(
                String.valueOf((int) taximeter.getInTransitDistanceKmRegionForPayment())
        );

        // Each edit that parses as an integer replaces the taximeter's region distance and redraws
        // the region price line.
        distanceRegionView.addTextChangedListener(
                new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty or non-numeric text throws NumberFormatException, which is
                        // ignored, so the taximeter keeps the last valid distance.
                        try {
                            taximeter.setInTransitDistanceKmRegion(
                                    Integer.parseInt(s.toString())
                            );

                            refreshInTransitPriceRegionView();
                        } catch (NumberFormatException e) {
                        }
                    }
                }
        );

        View inTransitPriceRowView = findViewById(R.id.close_order_row_in_transit_price_region);

        inTransitPriceRegionView = (TextView) findViewById(R.id.close_order_in_transit_price_region);

        // With a zero price per km after the boundary, the region distance and region price would
        // contribute nothing, so both rows are hidden. The price view is still filled in below.
        if (taximeter.getTariff().getPricePerKmAfterMkad() == 0) {
            inTransitDistanceRowView.setVisibility(View.GONE);
            inTransitPriceRowView.setVisibility(View.GONE);
        }

        // Must run after inTransitPriceRegionView is assigned above, because the method writes to
        // that field.
        refreshInTransitPriceRegionView();

        ((TextView) findViewById(R.id.close_order_total_price_without_discount)).setText(
                String.format(
                        Locale.getDefault(), "%.0f", taximeter.getTotalPriceWithoutDiscount()
                )
        );

        ((TextView) findViewById(R.id.close_order_discount)).setText(
                String.format(Locale.getDefault(), "%.0f", taximeter.getDiscount())
        );

        // Assigned before refreshTotalPriceView, which writes to this field, and before any
        // broadcast can call refreshView.
        totalPriceView = (TextView) findViewById(R.id.close_order_total_price);

        refreshTotalPriceView();

        // Requests initial focus for the total rather than leaving it on the editable distance
        // field.
        totalPriceView.requestFocus();

        // Starts the two-step close sequence described at onCloseOrder.
        findViewById(R.id.close_order_close).setOnClickListener(
                closeView -> onCloseOrder()
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_order, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The cancel item leaves the screen without any server call, so the order is not closed. Other
     * items return false and are not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_cancel) {
            finish();

            return true;
        }

        return false;
    }

    /**
     * Pairs with the registration in onResumeFragments, so taximeter broadcasts redraw the screen
     * only between resume and pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(taximeterUpdated);
    }

    /**
     * Only the close-order confirmation is handled here; any other dialog goes to the base class.
     * The order is marked Done only if a current order still exists, and the screen finishes only
     * after the state change succeeds.
     */
    @Override
    public void onPositiveClick(ConfirmationDialogFragment fragment) {
        if (CONFIRMATION_CLOSE_ORDER.equals(fragment.getTag())) {
            if (UpdateService.currentOrder != null) {
                ApiWraps.defaultWrap(
                        Application.getInstance().getApiFacade().changeOrderState(
                                UpdateService.currentOrder.getId(),
                                OrderState.Done
                        ),
                        this,
                        getString(R.string.closing_order)
                ).response(
                        orderResponse -> {
                            if (orderResponse.isSuccess()) {
                                finish();
                            }
                        }
                );
            }
        } else {
            super.onPositiveClick(fragment);
        }
    }

    /**
     * Ignores the intent's contents and redraws everything from the taximeter and the
     * used-services list.
     */
    private final BroadcastReceiver taximeterUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    };

    /**
     * Registered here rather than in onCreate so that each registration matches an unregister in
     * onPause.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        LocalBroadcastManager.getInstance(this).registerReceiver(
                taximeterUpdated,
                new IntentFilter("com.pelvalin.taxi.client.intent.TAXIMETER_UPDATED")
        );
    }
}
