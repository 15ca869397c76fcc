/*
 * Builds the options menu shared by the main screens and turns each item into an action. An item
 * either starts another activity or sends a request through the application's API facade, wrapped
 * by ApiWraps.defaultWrap with an activity and a progress label. Choices that need a value go
 * through SelectionListDialogFragment, whose callback receives the picked position; the new-client
 * prompt goes through ConfirmationDialogFragment, whose positive click comes back to
 * onPositiveClick here. Results that other screens must react to, such as a changed driver state
 * or a fetched balance, leave as local broadcasts rather than direct UI calls.
 * onPrepareOptionsMenu sets which enable/disable items show, from the facade's current flags and
 * lists.
 */
package com.pelvalin.taxi.client.controller;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.ConfirmationDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.SelectionListDialogFragment;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Taximeter;

import java.util.List;

public class MainMenuActivity extends BaseFragmentActivity {

    /**
     * Tag given to the confirmation dialog in onMenuNewClient; onPositiveClick tests it with
     * startsWith to know that the confirmed dialog was the new-client question.
     */
    private static final String TAG_NEW_CLIENT_CONFIRMATION = "NEW_CLIENT_CONFIRMATION";

    private final Taximeter taximeter = Application.getInstance().getTaximeter();

    private void onMenuCallback() {
        // Sends the dispatcher-call request; no response callback is attached here, so only
        // defaultWrap's handling applies.
        ApiWraps.defaultWrap(Application.getInstance().getApiFacade().requestDispatcherCall(), this,
                getString(R.string.callback_request));
    }

    private void onMenuChangeDriverState() {
        // values is indexed in parallel with the label array passed to the dialog: the callback's
        // which picks the state at the same index, so both arrays must keep the same order, e.g.
        // which 1 sends Break.
        final DriverState[] values = {
                DriverState.Free,
                DriverState.Break,
                DriverState.ComingHome,
                DriverState.ToOffice
        };

        // The callback gets the picked index and the dialog fragment, and uses
        // fragment.getActivity() as the context for the request wrap.
        SelectionListDialogFragment frag = SelectionListDialogFragment.newInstance("Выберите статус", null, new String[] {
                DriverState.Free.getLabel(),
                DriverState.Break.getLabel(),
                DriverState.ComingHome.getLabel(),
                DriverState.ToOffice.getLabel()
        }, (which, fragment) -> ApiWraps.defaultWrap(
                Application.getInstance().getApiFacade().changeDriverState(values[which]),
                fragment.getActivity(),
                fragment.getString(R.string.changing_driver_state)
        ).response(response -> {
                    // Sends a local UPDATE_SUCCESS broadcast when the response callback runs;
                    // MainTabViewActivity's driverStateChanged receiver listens for it and redraws
                    // the state, connection and mode indicators.
                    LocalBroadcastManager.getInstance(MainMenuActivity.this).sendBroadcast(
                            new Intent("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS")
                    );
                }
        ), 0, null);
        frag.show(getSupportFragmentManager(), null);
    }

    private void onMenuDisableAdvance() {
        // Takes no parameter; its menu item is shown only while isAdvanceOrdersEnabled is true, as
        // set in onPrepareOptionsMenu.
        ApiWraps.defaultWrap(
                Application.getInstance().getApiFacade().disableAdvancedOrders(),
                this,
                getString(R.string.sending_request)
        );
    }

    @SuppressWarnings("deprecation")
    private void onMenuDisableYandex() {
        // Counterpart of onMenuEnableYandex; its menu item is shown only while
        // isYandexOrdersEnabled is true.
        ApiWraps.defaultWrap(
                Application.getInstance().getApiFacade().disableYandexOrders(),
                this,
                getString(R.string.sending_request)
        );
    }

    @SuppressWarnings("deprecation")
    private void onMenuEnableAdvance() {
        // The same list supplies both the labels and the values sent back. The label only gains a
        // suffix for display: "2" is shown as "2 ч.", while hours.get(position) still sends "2".
        final java.util.List<String> hours = Application.getInstance().getApiFacade().getAdvanceOrdersHoursList();
        // items is a new array, so formatting it in place leaves hours with the raw values the
        // callback sends.
        String items[] = hours.toArray(new String[hours.size()]);

        for (int i = 0; i < items.length; i ++) {
            items[i] = String.format("%s ч.", items[i]);
        }

        SelectionListDialogFragment frag = SelectionListDialogFragment.newInstance(
                getString(R.string.take_advance_order_title),
                getString(R.string.take_advance_order_confirmation),
                items,
                (position, fragment) -> {
                    // Ignores any position outside the hours list instead of letting hours.get throw.
                    if (position >= hours.size()) {
                        return;
                    }

                        ApiWraps.defaultWrap(
                                Application.getInstance().getApiFacade().enableAdvancedOrders(hours.get(position)),
                                fragment.getActivity(),
                                getString(R.string.sending_request)
                        );
                    },
                7000,
                null,
                true
        );
        frag.show(getSupportFragmentManager(), null);
    }

    @SuppressWarnings("deprecation")
    private void onMenuEnableYandex() {
        // Same scheme as the hours list: "5" is shown as "5 км.", but kms.get(position) sends the raw
        // "5".
        final java.util.List<String> kms = Application.getInstance().getApiFacade().getYandexOrdersKmsList();
        // items is a new array, so the suffix added below never reaches kms.
        String items[] = kms.toArray(new String[kms.size()]);

        for (int i = 0; i < items.length; i ++) {
            items[i] = String.format("%s км.", items[i]);
        }

        SelectionListDialogFragment frag = SelectionListDialogFragment.newInstance(
                getString(R.string.take_yandex_order_title),
                getString(R.string.take_yandex_order_confirmation),
                items,
                (position, fragment) -> {
                    // Same guard as in onMenuEnableAdvance: a position past the end of kms is
                    // ignored rather than making kms.get throw.
                    if (position >= kms.size()) {
                        return;
                    }

                        ApiWraps.defaultWrap(
                                Application.getInstance().getApiFacade().enableYandexOrders(kms.get(position)),
                                fragment.getActivity(),
                                getString(R.string.sending_request)
                        );
                    },
                7000,
                null,
                true
        );
        frag.show(getSupportFragmentManager(), null);
    }

    private void onMenuGetBalance() {
        // Only a successful response is shown: it is broadcast as SHOW_ALERT with the balance
        // title and response.getInfo() as the message, so the alert is displayed by whatever
        // receiver handles that action; a failed response gives no alert from this method.
        ApiWraps
            .defaultWrap(
        		Application.getInstance().getApiFacade().getBalance(),
                this,
                getString(R.string.balance_request)
            )
            .response(response -> {
                if (response.isSuccess()) {
                    Intent intent = new Intent("com.pelvalin.taxi.client.intent.SHOW_ALERT");
                    intent.putExtra("ALERT_TITLE", getString(R.string.balance));
                    intent.putExtra("ALERT_MESSAGE", response.getInfo());
                    LocalBroadcastManager.getInstance(MainMenuActivity.this).sendBroadcast(intent);
                }
            });
    }

    private void onMenuGetBalanceAll() {
        // Same flow as onMenuGetBalance, but it calls getTotalBalance and uses the all-balance
        // title.
        ApiWraps
            .defaultWrap(
                Application.getInstance().getApiFacade().getTotalBalance(),
                this,
                getString(R.string.all_balance_request)
            )
            .response(response -> {
                if (response.isSuccess()) {
                    Intent intent = new Intent("com.pelvalin.taxi.client.intent.SHOW_ALERT");
                    intent.putExtra("ALERT_TITLE", getString(R.string.all_balance));
                    intent.putExtra("ALERT_MESSAGE", response.getInfo());
                    LocalBroadcastManager.getInstance(MainMenuActivity.this).sendBroadcast(intent);
                }
            });
    }

    private void onMenuNewClient() {
        // Only asks; the order itself is created in onPositiveClick after the user confirms,
        // matched by TAG_NEW_CLIENT_CONFIRMATION.
        ConfirmationDialogFragment.newInstance(getString(R.string.confirmation),
                getString(R.string.new_client_confirmation),
                getString(R.string.ok),
                getString(R.string.cancel)
        ).show(getSupportFragmentManager(), TAG_NEW_CLIENT_CONFIRMATION);
    }

    private void onMenuOpenTaximeter() {
        startActivity(new Intent(this, TaximeterActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu; visibility and titles of the order-mode items are set afterwards
        // in onPrepareOptionsMenu.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Each handled id returns true; an unknown id returns false so other handlers can still
        // take the item.
        switch (item.getItemId()) {
            case R.id.menu_preferences:
                intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_open_map:
                intent = new Intent(getApplicationContext(), OrderMapActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_change_theme:
                // switchMode flips the stored mode, then the activity finishes and restarts with
                // its own intent, so a fresh instance is created after the switch.
                getPreferences().switchMode();
                finish();
                startActivity(getIntent());
                return true;
            case R.id.menu_taximeter:
                onMenuOpenTaximeter();
                return true;
            case R.id.menu_get_balance:
                onMenuGetBalance();
                return true;
            case R.id.menu_get_balance_all:
                onMenuGetBalanceAll();
                return true;
            case R.id.menu_change_driver_state:
                onMenuChangeDriverState();
                return true;
            case R.id.menu_new_client:
                onMenuNewClient();
                return true;
            case R.id.menu_call_back:
                onMenuCallback();
                return true;
            case R.id.menu_enable_yandex:
                onMenuEnableYandex();
                return true;
            case R.id.menu_disable_yandex:
                onMenuDisableYandex();
                return true;
            case R.id.menu_enable_advance:
                onMenuEnableAdvance();
                return true;
            case R.id.menu_disable_advance:
                onMenuDisableAdvance();
                return true;
            case R.id.menu_help:
                intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_exit:
                // Stops the application's running state and logs out before closing the screen;
                // MainTabViewActivity.onCreate restarts the application only for an authorized
                // session.
                Application.getInstance().stop();
                Application.getInstance().getApiFacade().logout();
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPositiveClick(ConfirmationDialogFragment fragment) {
        // Base handling runs first; the tag then decides whether this confirmation was the
        // new-client question.
        super.onPositiveClick(fragment);

        if (fragment.getTag() != null && fragment.getTag().startsWith(TAG_NEW_CLIENT_CONFIRMATION)) {
            // Uses the last known location; with none, coordinates 0 and 0 are sent instead of
            // skipping the request.
            LocationProvider.Location point = Application.getInstance().getLocationProvider().getLastLocation();

            ApiWraps.defaultWrap(
                Application.getInstance().getApiFacade().newOrder(
                    point != null ? point.getLatitude() : 0,
                    point != null ? point.getLongitude() : 0
                ),
                MainMenuActivity.this,
                getString(R.string.executing_request)
            );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Application app = Application.getInstance();

        // Each enable item shows only while its mode is off and the facade offers at least one
        // choice; each disable item only while the mode is on. E.g. with the mode off and an empty
        // kms list, neither item shows.
        boolean isYandexEnabled = app.getApiFacade().isYandexOrdersEnabled();
        boolean isYandexEnabledExists = !app.getApiFacade().getYandexOrdersKmsList().isEmpty();

        menu.findItem(R.id.menu_enable_yandex).setVisible(isYandexEnabled ? false : isYandexEnabledExists);
        menu.findItem(R.id.menu_disable_yandex).setVisible(isYandexEnabled);
        // The disable title carries the current value with the same suffix as the dialog, e.g. "…
        // (5 км.)" when getYandexOrdersKms gives 5.
        menu.findItem(R.id.menu_disable_yandex).setTitle(
                String.format(
                        "%s (%s км.)",
                        getString(R.string.disable_yandex_orders),
                        Application.getInstance().getApiFacade().getYandexOrdersKms()
                )
        );

        boolean isAdvanceEnabled = app.getApiFacade().isAdvanceOrdersEnabled();
        boolean isAdvanceEnabledExists = !app.getApiFacade().getAdvanceOrdersHoursList().isEmpty();

        menu.findItem(R.id.menu_enable_advance).setVisible(isAdvanceEnabled ? false : isAdvanceEnabledExists);
        menu.findItem(R.id.menu_disable_advance).setVisible(isAdvanceEnabled);
        // Same scheme for advance orders, e.g. "… (2 ч.)" when getAdvanceOrdersHours gives 2.
        menu.findItem(R.id.menu_disable_advance).setTitle(
                String.format(
                        "%s (%s ч.)",
                        getString(R.string.disable_advance_orders),
                        Application.getInstance().getApiFacade().getAdvanceOrdersHours()
                )
        );

        // Returning true lets the prepared menu be displayed.
        return true;
    }
}
