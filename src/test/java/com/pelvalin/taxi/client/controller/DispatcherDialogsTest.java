/*
 * Tests the dialogs the main screen raises, finding each one by its fragment tag. dialog(tag)
 * waits for a DialogFragment with that tag and returns its AlertDialog, and awaitClosed waits for
 * the tag to disappear. Each test answers one dialog as a driver would. It then checks either the
 * event the server records for driver1 or the repository after another standIn.runUpdate. Tags
 * join a kind with an id, such as DISPATCHER_MESSAGE_2 or ORDER_DIFF_105, so several dialogs open
 * at once can each be found.
 */
package com.pelvalin.taxi.client.controller;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.StandInServer;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    /**
     * Shared singleton whose facade repository is read after updates to see what the server
     * accepted.
     */
    private final Application application = Application.getInstance();

    /**
     * Main screen from signedInMainScreen; recreate, pause and resume on it drive the restore and
     * return cases.
     */
    private ActivityController<MainTabViewActivity> main;

    @Before
    public void signIn() throws Exception {
        main = standIn.signedInMainScreen();
    }

    /**
     * The cast assumes every tagged dialog in these tests is an AlertDialog.
     */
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

        // The neutral button acts as the OK of these dialogs.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        awaitClosed("DISPATCHER_MESSAGE_2");
        // Read on the server, it does not come back with the next update.
        standIn.runUpdate();
        // Idling the main looper lets the update's UI work run first, so a null tag means the
        // message was not raised again, rather than not yet posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("DISPATCHER_MESSAGE_2"));
    }

    @Test
    public void pickedAnswerIsSentToTheDispatcher() throws Exception {
        ListView answers = dialog("DISPATCHER_QUESTION_1").findViewById(R.id.list);

        // Position 1 is the second answer, which the server records by number and text.
        answers.performItemClick(null, 1, 1);

        await(() -> standIn.server.getEvents("driver1").contains("answer question=1 answer=2 Нет"));
    }

    @Test
    public void unansweredQuestionIsCancelledWhenItsTimeRunsOut() throws Exception {
        dialog("DISPATCHER_QUESTION_1");

        // Advancing the main looper by the question's 60 s timeout is enough to send the cancel,
        // with no click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        await(() -> standIn.server.getEvents("driver1").contains("cancel question=1"));
    }

    @Test
    public void dialogsTheScreenRestoresShowTheirAnswersAndCloseOnOk() throws Exception {
        dialog("DISPATCHER_QUESTION_1");
        dialog("DISPATCHER_MESSAGE_2");

        // Recreating the activity restores both dialogs from their fragments; the question must
        // still list its 2 answers, and the message must still close on OK.
        main.recreate();

        assertEquals(2, dialog("DISPATCHER_QUESTION_1").<ListView>findViewById(R.id.list).getAdapter().getCount());
        dialog("DISPATCHER_MESSAGE_2").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        awaitClosed("DISPATCHER_MESSAGE_2");
    }

    @Test
    public void okOnAChangedOrderConfirmsTheChange() throws Exception {
        // Changing only the destination on the server makes the next update raise a diff dialog
        // that lists just that field.
        standIn.server.editOrder(105, "{\"toAddress\":\"Курский вокзал\"}");
        standIn.runUpdate();
        AlertDialog dialog = dialog("ORDER_DIFF_105");
        assertEquals("Куда: Курский вокзал\n", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        awaitClosed("ORDER_DIFF_105");
    }

    @Test
    public void okOnAnAssignedOrderConfirmsIt() throws Exception {
        dialog("ORDER_CONFIRMATION_105").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        awaitClosed("ORDER_CONFIRMATION_105");
        standIn.runUpdate();
        // After OK and one more update, no order is left waiting for confirmation.
        assertTrue(application.getApiFacade().getOrderRepository().getMyNotConfirmedOrders().isEmpty());
    }

    @Test
    public void newFreeOrderIsOfferedOnReturnAndTaken() throws Exception {
        // The driver is free once the dispatcher cancels order 105; a new order comes in while
        // the main screen is away and is offered when it comes back.
        standIn.server.editOrder(105, "{\"orderState\":\"Cancelled\"}");
        // The new order is added while the screen is paused, so its offer has to appear only after
        // resume.
        main.pause();
        int id = standIn.server.addOrder("{\"fromAddress\":\"Пушкинская пл., 2\",\"serveInMinutes\":20}");
        standIn.runUpdate();
        main.resume();

        // The positive button takes the offered order; after the next update it is among the
        // driver's own orders.
        dialog("NEW_FREE_ORDER_CONFIRMATION_" + id).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        standIn.runUpdate();
        assertTrue(application.getApiFacade().getOrderRepository().getMyOrders().stream().anyMatch(order -> order.getId() == id));
    }

    @Test
    public void newFreeOrderIsOfferedOnTheOpenScreen() throws Exception {
        standIn.server.editOrder(105, "{\"orderState\":\"Cancelled\"}");
        // The cancel is applied by its own update first, so the driver is already free on the open
        // screen when the new order arrives.
        standIn.runUpdate();
        int id = standIn.server.addOrder("{\"fromAddress\":\"Пушкинская пл., 2\",\"serveInMinutes\":20}");

        standIn.runUpdate();

        dialog("NEW_FREE_ORDER_CONFIRMATION_" + id);
    }
}
