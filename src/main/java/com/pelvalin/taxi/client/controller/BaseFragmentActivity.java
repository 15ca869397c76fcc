/*
 * Base activity that sets the theme and keeps the screen on. While resumed, it listens for local
 * broadcasts about app updates, alerts, update downloads and data refreshes. On resume and after
 * each data refresh, it opens dialogs for unread dispatcher messages, unanswered questions,
 * changed orders, unconfirmed orders and new free orders. Each dialog is tagged with a prefix plus
 * the item id, and a tag lookup in the fragment manager keeps one item from being shown twice. The
 * isRunning flag stops late async results from opening dialogs after the activity pauses.
 */
package com.pelvalin.taxi.client.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.RequestPermissionRationaleFragment;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.api.OrderDiff;
import com.pelvalin.taxi.client.controller.interaction.AlertDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.ConfirmationDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.SelectionListDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.UpdateAvailableDialogFragment;
import com.pelvalin.taxi.client.controller.interaction.UpdateRequiredDialogFragment;
import com.pelvalin.taxi.client.infrastructure.FormatUtil;
import com.pelvalin.taxi.client.infrastructure.sound.SoundFactory;
import com.pelvalin.taxi.client.infrastructure.sound.SoundPlayer;
import com.pelvalin.taxi.client.model.DispatcherMessage;
import com.pelvalin.taxi.client.model.DispatcherQuestion;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.Preferences;
import com.pelvalin.taxi.client.util.Constants;

import org.apache.commons.lang3.StringUtils;

import ru.lorvalia.common.android.view.BaseActivity;

public class BaseFragmentActivity extends BaseActivity implements ConfirmationDialogFragment.Listener {

    /**
     * Intent extra holding a string resource id that showPermissionRationale passes to the
     * rationale dialog.
     */
    public static final String EXTRA_PERMISSION_RATIONALE_MESSAGE_RES_ID = "REQUESTED_PERMISSIONS_RATIONALE_MESSAGE_RES_ID";

    /**
     * Each prefix gets an item id appended to form a dialog tag. The prefixes differ at the start,
     * so the startsWith check in onPositiveClick cannot mix up order-confirmation and
     * new-free-order dialogs.
     */
    private final static String TAG_DISPATCHER_MESSAGE = "DISPATCHER_MESSAGE_";
    private final static String TAG_DISPATCHER_QUESTION = "DISPATCHER_QUESTION_";
    private final static String TAG_UPDATE_REQUIRED = "UPDATE_REQUIRED";
    private final static String TAG_UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
    private final static String TAG_ORDER_CONFIRMATION = "ORDER_CONFIRMATION_";
    private final static String TAG_NEW_FREE_ORDER_CONFIRMATION = "NEW_FREE_ORDER_CONFIRMATION_";
    private final static String TAG_ORDER_DIFF = "ORDER_DIFF_";

    /**
     * Taken from the Application singleton when the activity object is built, before onCreate
     * runs.
     */
    private final Preferences preferences = Application.getInstance().getPreferences();
    private final SoundPlayer soundPlayer = Application.getInstance().getSoundPlayer();
    private final SoundFactory soundFactory = Application.getInstance().getSoundFactory();
    /**
     * True while the update download is in progress. It stops appUpdateReceiver from offering an
     * update prompt during the download.
     */
    private boolean isUpdating;
    /**
     * True only between onResumeFragments and the next pause or state save. The async handlers
     * check it before opening dialogs.
     */
    private boolean isRunning;

    /**
     * Shows either the required-update or the optional-update dialog, each under its own tag. A
     * repeated broadcast therefore does not stack copies, but both kinds of dialog can be open at
     * once.
     */
    private final BroadcastReceiver appUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isUpdating) {
                return;
            }

            // A missing extra defaults to false, so the broadcast is treated as an optional
            // update.
            boolean required = intent.getBooleanExtra("com.pelvalin.taxi.extra.APP_UPDATE_REQUIRED", false);

            if (required) {

                if (getSupportFragmentManager().findFragmentByTag(TAG_UPDATE_REQUIRED) == null) {
                    UpdateRequiredDialogFragment
                            .getInstance().show(getSupportFragmentManager(), TAG_UPDATE_REQUIRED);
                }

            } else {

                if (getSupportFragmentManager().findFragmentByTag(TAG_UPDATE_AVAILABLE) == null) {
                    UpdateAvailableDialogFragment
                            .getInstance().show(getSupportFragmentManager(), TAG_UPDATE_AVAILABLE);
                }
            }
        }
    };

    /**
     * Downloads the update and hands the file to the package installer. isUpdating is set before
     * the request starts and cleared when the response arrives, whether or not the download
     * succeeded.
     */
    private final BroadcastReceiver downloadUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            isUpdating = true;

            ApiWraps
                    .defaultWrap(Application.getInstance().getApiFacade().getAppUpdate(),
                            BaseFragmentActivity.this,
                            "Загрузка обновления",
                            false
                    )
                    .response(response -> {

                        isUpdating = false;

                        // The file must exist as well as the response succeeding. On failure,
                        // nothing more happens beyond clearing the flag.
                        if (response.isSuccess() && response.getFile().exists()) {

                            // stop application and start the installer
                            Application.getInstance().stop();
                            // The app is stopped and this activity finished before the installer
                            // starts. The intent therefore needs NEW_TASK and CLEAR_TASK, and READ
                            // permission so the installer can open the file URI.
                            finish();

                            Intent installIntent = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(Uri.fromFile(response.getFile()),
                                            "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(installIntent);
                        }
                    });
        }
    };

    /**
     * Shows a generic alert when the broadcast has a title, a message, or both. The tag is null,
     * so repeated alerts are not deduplicated.
     */
    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String title = intent.getStringExtra("ALERT_TITLE");
            String message = intent.getStringExtra("ALERT_MESSAGE");

            if (StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(message)) {
                AlertDialogFragment.newInstance(title, message).show(getSupportFragmentManager(), null);
            }
        }
    };

    /**
     * Runs the same show sequence as onResumeFragments each time data is refreshed while the
     * activity is resumed.
     */
    private final BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // New free orders are offered while the driver is Free or on Break; otherwise the queue
            // is cleared, so they are not offered later when they may be gone.
            showUnreadMessages();
            // Questions and messages are fetched asynchronously, so their dialogs may appear after
            // the order dialogs opened by the calls below.
            showUnansweredQuestions();
            showOrderDiffs();
            showNotConfirmedOrders();
            showNewFreeOrders();

            // In Free or Break, showNewFreeOrders has already emptied the queue, so this clear
            // removes nothing. In other states it drops the orders that were not offered.
            Application.getInstance().getNewFreeOrdersQueue().clear();
        }
    };

    protected ApiFacade getApiFacade() {
        return Application.getInstance().getApiFacade();
    }

    protected Preferences getPreferences() {
        return preferences;
    }

    @Override
    @CallSuper
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated there use it. The
        // font style is then applied over the theme, with force set so its attributes win.
        setTheme(getPreferences().isInNightMode() ? getPreferences().getNightTimeThemeId() : getPreferences().getDayTimeThemeId());
        getTheme().applyStyle(getPreferences().getFontStyle().getResId(), true);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onNegativeClick(ConfirmationDialogFragment fragment) {
        fragment.dismiss();
    }

    @Override
    @CallSuper
    protected void onPause() {
        onPauseOrSaveInstanceState();
        super.onPause();
    }

    /**
     * Called from both onPause and onSaveInstanceState. Once the state is saved, no receiver stays
     * registered and no async callback can open a dialog.
     */
    @CallSuper
    protected void onPauseOrSaveInstanceState() {
        isRunning = false;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(appUpdateReceiver);
        manager.unregisterReceiver(alertReceiver);
        manager.unregisterReceiver(downloadUpdateReceiver);
        manager.unregisterReceiver(dataUpdatedReceiver);
    }

    @Override
    public void onPositiveClick(ConfirmationDialogFragment fragment) {

        if (fragment.getTag() != null && fragment.getTag().startsWith(TAG_NEW_FREE_ORDER_CONFIRMATION)) {
            int id;

            try {
                id = Integer.parseInt(fragment.getTag().replace(TAG_NEW_FREE_ORDER_CONFIRMATION, ""));
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
                return;
            }

            ApiWraps
                    .defaultWrap(Application.getInstance().getApiFacade().takeOrder(id),
                            fragment.getActivity(),
                            R.string.executing_request
                    )
                    .response(response -> {

                        // The dialog closes only when the take-order request succeeds, so after a
                        // failure the driver can press the button again.
                        if (response.isSuccess()) {
                            fragment.dismiss();
                        }
                    });
        }
    }

    @Override
    @CallSuper
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Set before the show calls so that their async responses are allowed to open dialogs.
        isRunning = true;

        showUnreadMessages();
        showUnansweredQuestions();
        showOrderDiffs();
        showNotConfirmedOrders();
        showNewFreeOrders();

        // The receivers are registered only after the first pass of dialogs. Their broadcasts are
        // received only until onPauseOrSaveInstanceState unregisters them.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(appUpdateReceiver, new IntentFilter("com.pelvalin.taxi.client.intent.APP_UPDATE_AVAILABLE"));
        manager.registerReceiver(alertReceiver, new IntentFilter("com.pelvalin.taxi.client.intent.SHOW_ALERT"));
        manager.registerReceiver(downloadUpdateReceiver, new IntentFilter("com.pelvalin.taxi.client.intent.APP_UPDATE_START"));
        manager.registerReceiver(dataUpdatedReceiver, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        onPauseOrSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    /**
     * Plays the message sound only when a new dialog is created. Confirming sends a read request,
     * and the dialog closes only if that request succeeds.
     */
    private void showMessage(DispatcherMessage message) {
        String tag = TAG_DISPATCHER_MESSAGE + message.getId();

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            soundPlayer.play(Application.getInstance().getSoundFactory().getDispatcherMessageSound());

            AlertDialogFragment.newInstance("Сообщение от диспетчера", message.getMessage(),
                    fragment ->
                            ApiWraps
                                    .defaultWrap(Application.getInstance().getApiFacade().readMessage(message.getId()), fragment.getActivity(), getString(R.string.executing_request))
                                    .response(response -> {

                                        if (response.isSuccess()) {
                                            fragment.dismiss();
                                        }
                                    })
            ).show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Builds the dialog text from the pickup address, plus a distance line when a route exists.
     * The route's meters are divided by Constants.METERS_PER_KM and followed by the km label. No
     * sound is played for these offers.
     */
    private void showNewFreeOrder(Order order) {
        String tag = TAG_NEW_FREE_ORDER_CONFIRMATION + order.getId();

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            StringBuilder title = new StringBuilder(order.getFromAddress());

            if (order.getRoute() != null) {
                title.append("\n").append(getString(R.string.new_free_order_distance)).append("\n")
                        .append(String.valueOf(order.getRoute().getDistanceMeters() / Constants.METERS_PER_KM)).append(" ")
                        .append(getString(R.string.km));
            }

            ConfirmationDialogFragment.newInstance(getString(R.string.new_free_order_title), title.toString(),
                    getString(R.string.new_free_order_positive), getString(R.string.new_free_order_negative))
                    .show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Offers orders only while the driver is Free or on Break. Every queued order is removed as it
     * is polled, and an order whose dialog is already open is dropped without a second dialog.
     */
    private void showNewFreeOrders() {

        DriverState state = getApiFacade().getDriverState();

        if (state == DriverState.Free || state == DriverState.Break) {

            while (true) {
                Order order = Application.getInstance().getNewFreeOrdersQueue().poll();

                if (order == null) {
                    break;
                }

                showNewFreeOrder(order);
            }
        }
    }

    /**
     * Plays the question sound and asks the driver to confirm the assigned order. The dialog
     * closes only after confirmOrderAssignment succeeds.
     */
    private void showNotConfirmedOrder(Order order) {

        String tag = TAG_ORDER_CONFIRMATION + order.getId();

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            soundPlayer.play(soundFactory.getDispatcherQuestionSound());

            AlertDialogFragment.newInstance(getString(R.string.alert_title_confirm_order), order.getFromAddress(),
                    fragment ->
                            ApiWraps
                                    .defaultWrap(Application.getInstance().getApiFacade().confirmOrderAssignment(order.getId()), fragment.getActivity(), R.string.executing_request)
                                    .response(response -> {

                                        if (response.isSuccess()) {
                                            fragment.dismiss();
                                        }
                                    })
            ).show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Reads from the repository without removing anything, so unconfirmed orders are checked again
     * on each refresh. The tag lookup keeps them from being shown twice.
     */
    private void showNotConfirmedOrders() {

        for (Order order : Application.getInstance().getApiFacade().getOrderRepository().getMyNotConfirmedOrders()) {
            showNotConfirmedOrder(order);
        }
    }

    /**
     * Lists only the changed fields, one per line, taking values from diff.with(). The payment
     * line comes last and has no trailing newline. A diff with no flagged changes gives an empty
     * message.
     */
    private void showOrderDiff(OrderDiff diff) {
        String tag = TAG_ORDER_DIFF + diff.with().getId();

        // When a dialog for this order is already open, the newer diff has still been removed from
        // the queue and is dropped here.
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            soundPlayer.play(soundFactory.getOrderEditedSound());

            StringBuilder message = new StringBuilder();

            if (diff.orderDateChanged()) {
                message.append("Время:");
                message.append(FormatUtil.getOrderDateTimeFormatter().print(diff.with().getServeDate()));
                message.append("\n");
            }

            if (diff.fromAddressChanged()) {
                message.append("Откуда: ");
                message.append(diff.with().getFromAddress());
                message.append("\n");
            }

            if (diff.toAddressChanged()) {
                message.append("Куда: ");
                message.append(diff.with().getToAddress());
                message.append("\n");
            }

            if (diff.commentChanged()) {
                message.append("Важно: ");
                message.append(diff.with().getComment());
                message.append("\n");
            }

            if (diff.driverCommentChanged()) {
                message.append("Водителю: ");
                message.append(diff.with().getDriverComment());
                message.append("\n");
            }

            if (diff.isCashlessChanged()) {
                message.append("Способ оплаты: ");
                message.append(diff.with().isCashless() ? "Безналичный расчет" : "Наличные");
            }

            AlertDialogFragment.newInstance("Заказ изменился", message.toString(),
                    dialogFragment ->
                            ApiWraps
                                    .defaultWrap(Application.getInstance().getApiFacade().confirmOrderChange(diff.with().getId()), dialogFragment.getActivity(), getString(R.string.executing_request))
                                    .response(response -> {

                                        if (response.isSuccess()) {
                                            dialogFragment.dismiss();
                                        }
                                    })
            ).show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Polls until the queue is empty, so each diff is handled once whether or not a dialog is
     * opened for it.
     */
    private void showOrderDiffs() {

        while (true) {
            OrderDiff diff = Application.getInstance().getOrderDiffQueue().poll();

            if (diff == null) {
                break;
            }

            showOrderDiff(diff);
        }
    }

    /**
     * Offers the question's answers as a selection list whose positions match getAnswers(), so
     * selectedItem indexes the chosen answer. If the timeout expires, the cancel callback sends
     * cancelQuestion.
     */
    private void showQuestion(DispatcherQuestion question) {
        String tag = TAG_DISPATCHER_QUESTION + question.getId();

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {

            soundPlayer.play(soundFactory.getDispatcherQuestionSound());

            // The array is filled in answer order, so item i shows answer i's text.
            String[] items = new String[question.getAnswers().size()];

            for (int i = 0; i < question.getAnswers().size(); i++) {
                items[i] = question.getAnswers().get(i).getMessage();
            }

            SelectionListDialogFragment.newInstance(question.getTitle(), question.getMessage(), items,
                    (selectedItem, dialogFragment) ->
                            ApiWraps
                                    .defaultWrap(Application.getInstance().getApiFacade().answerQuestion(question, selectedItem), dialogFragment.getActivity(), getString(R.string.sending_answer)),
                    question.getTimeoutInSeconds() * 1000,
                    dialogFragment ->
                            ApiWraps
                                    .defaultWrap(Application.getInstance().getApiFacade().cancelQuestion(question), dialogFragment.getActivity(), getString(R.string.sending_answer))

            ).show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Asynchronous. The response is ignored if the activity stopped running before it arrived, and
     * each question returned gets its own tagged dialog.
     */
    private void showUnansweredQuestions() {
        getApiFacade().getUnansweredQuestions()
                .response(response -> {

                    if (response.isSuccess() && isRunning) {

                        for (DispatcherQuestion question : response.getData()) {
                            showQuestion(question);
                        }
                    }
                });
    }

    /**
     * Same pattern as showUnansweredQuestions, applied to unread dispatcher messages.
     */
    private void showUnreadMessages() {
        getApiFacade().getUnreadMessages()
                .response(response -> {

                    if (response.isSuccess() && isRunning) {

                        for (DispatcherMessage message : response.getData()) {
                            showMessage(message);
                        }
                    }
                });
    }

    @Override
    protected void showPermissionRationale() {

        // A missing extra gives 0, which is passed to the rationale fragment unchanged.
        int resId = getIntent().getIntExtra(EXTRA_PERMISSION_RATIONALE_MESSAGE_RES_ID, 0);

        RequestPermissionRationaleFragment
                .newInstance(resId)
                .show(getSupportFragmentManager(), null);
    }
}
