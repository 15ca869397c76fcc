package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;
import com.pelvalin.taxi.client.infrastructure.UpdateScheduleReceiver;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The dialogs the update loop brings up on the main screen, answered as a driver answers them.
 * driver1 starts with message 2 unread, question 1 (60 s timeout) and order 105 unconfirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatcherDialogsTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    private final AtomicInteger updateEnds = new AtomicInteger();

    private ActivityController<MainTabViewActivity> main;

    @Before
    public void signIn() throws Exception {
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateEnds.incrementAndGet();
            }
        }, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_END"));
        ActivityController<LoginActivity> login = StandInServer.signIn("driver1", "1111");
        await(login.get()::isFinishing);
        login.pause().stop().destroy();
        main = Robolectric.buildActivity(MainTabViewActivity.class, shadowOf(login.get()).getNextStartedActivity()).setup();
        await(() -> updateEnds.get() > 0);
    }

    private void runUpdate() throws InterruptedException {
        int ends = updateEnds.get();
        application.sendBroadcast(new Intent(application, UpdateScheduleReceiver.class));
        await(() -> updateEnds.get() > ends);
    }

    private AlertDialog dialog(String tag) throws InterruptedException {
        await(() -> main.get().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void awaitClosed(String tag) throws InterruptedException {
        await(() -> main.get().getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    @Test
    public void okOnADispatcherMessageMarksItRead() throws Exception {
        AlertDialog dialog = dialog("DISPATCHER_MESSAGE_2");
        assertEquals("Перекрыта Тверская, объезжайте по Петровке", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        awaitClosed("DISPATCHER_MESSAGE_2");
        // Read on the server, it does not come back with the next update.
        runUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("DISPATCHER_MESSAGE_2"));
    }

    @Test
    public void pickedAnswerIsSentToTheDispatcher() throws Exception {
        ListView answers = dialog("DISPATCHER_QUESTION_1").findViewById(R.id.list);

        answers.performItemClick(null, 1, 1);

        await(() -> standIn.server.getEvents("driver1").contains("answer question=1 answer=2 Нет"));
    }

    @Test
    public void unansweredQuestionIsCancelledWhenItsTimeRunsOut() throws Exception {
        dialog("DISPATCHER_QUESTION_1");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        await(() -> standIn.server.getEvents("driver1").contains("cancel question=1"));
    }

    @Test
    public void okOnAChangedOrderConfirmsTheChange() throws Exception {
        standIn.server.editOrder(105, "{\"toAddress\":\"Курский вокзал\"}");
        runUpdate();
        AlertDialog dialog = dialog("ORDER_DIFF_105");
        assertEquals("Куда: Курский вокзал\n", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        awaitClosed("ORDER_DIFF_105");
    }

    @Test
    public void okOnAnAssignedOrderConfirmsIt() throws Exception {
        dialog("ORDER_CONFIRMATION_105").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        awaitClosed("ORDER_CONFIRMATION_105");
        runUpdate();
        assertTrue(application.getApiFacade().getOrderRepository().getMyNotConfirmedOrders().isEmpty());
    }

    @Test
    public void newFreeOrderIsOfferedOnReturnAndTaken() throws Exception {
        // The driver is free once the dispatcher cancels order 105; a new order comes in while
        // the main screen is away and is offered when it comes back.
        standIn.server.editOrder(105, "{\"orderState\":\"Cancelled\"}");
        main.pause();
        int id = standIn.server.addOrder("{\"fromAddress\":\"Пушкинская пл., 2\",\"serveInMinutes\":20}");
        runUpdate();
        main.resume();

        dialog("NEW_FREE_ORDER_CONFIRMATION_" + id).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        runUpdate();
        assertTrue(application.getApiFacade().getOrderRepository().getMyOrders().stream().anyMatch(order -> order.getId() == id));
    }
}
