/*
 * Drives the whole app under Robolectric against the DispatchServer that the StandInServer rule
 * starts for each test, covering sign-in, order updates, sounds, the update alarm, the connection
 * icon and the taximeter. A test gets a signed-in state in one of two ways: through the login
 * screen with signedInMainScreen, or through ApiFacade.login followed by application.start. It
 * then changes the server's data and calls runUpdate, which broadcasts to UpdateScheduleReceiver
 * and returns once the next UPDATE_END broadcast arrives. Results that depend on background HTTP
 * replies are read through await, which idles the main looper until the condition holds or 20
 * seconds pass.
 */
package com.pelvalin.taxi.client;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ImageView;

import com.pelvalin.taxi.client.controller.FreeOrdersFragment;
import com.pelvalin.taxi.client.controller.MainTabViewActivity;
import com.pelvalin.taxi.client.infrastructure.UpdateScheduleReceiver;
import com.pelvalin.taxi.client.infrastructure.UpdateService;
import com.pelvalin.taxi.client.infrastructure.sound.SimpleSoundPlayQueue;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.Taximeter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Before each test the rule starts the server and points the preferences at its port;
     * afterwards it stops the server and clears LocalBroadcastManager's singleton.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    /**
     * Copy-on-write because sources may be added from the sound thread while await reads the list
     * on the test thread.
     */
    private final List<DataSource> playedSounds = new CopyOnWriteArrayList<>();

    @Before
    public void countSounds() {
        // The provider is asked about each data source a shadow MediaPlayer is given, so recording
        // it here shows which sounds the app played; each one lasts 10 ms and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playedSounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
    }

    @Test
    public void signingInOpensTheMainScreenWithTheServersOrders() throws Exception {
        // get() is reached only after the first update has ended, so the repository already holds
        // the server's free orders.
        MainTabViewActivity main = standIn.signedInMainScreen().get();

        assertNotNull(application.getPreferences().getToken());
        assertTrue(application.isRunning());
        List<Order> free = application.getApiFacade().getOrderRepository().getFreeOrders();
        assertTrue(free.size() > 1);
        FreeOrdersFragment tab = null;
        // The tab has no tag to look it up by, so the loop keeps the last FreeOrdersFragment; if
        // there is none, tab stays null and the next line throws.
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FreeOrdersFragment) {
                tab = (FreeOrdersFragment) fragment;
            }
        }
        assertEquals(free.size(), tab.getListAdapter().getCount());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorInAnAlert() throws Exception {
        // driver1's password elsewhere is "1111", so the server rejects this sign-in.
        StandInServer.signIn("driver1", "0000");

        // A ProgressDialog is also an alert and shows while the request runs, so the wait passes
        // over it and stops at the error alert.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Неверный логин или пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(application.getPreferences().getToken());
    }

    @Test
    public void newFreeOrderOnTheServerIsQueuedWithItsSound() throws Exception {
        // Skips the login screen. Waiting for the first update end means the order added below
        // arrives in a later cycle than the initial list.
        application.getApiFacade().login("driver1", "1111");
        await(application.getApiFacade()::isAuthorized);
        application.start();
        await(() -> standIn.updates() > 0);

        // addOrder returns the id the server gave the new order, which is then looked for in the
        // queue.
        int id = standIn.server.addOrder("{\"fromAddress\":\"Пушкинская пл., 2\",\"fromLocation\":{\"latitude\":55.765,\"longitude\":37.606},\"serveInMinutes\":20}");
        // runUpdate returns only after this cycle's UPDATE_END, so the queue check needs no wait.
        standIn.runUpdate();

        assertTrue(application.getNewFreeOrdersQueue().stream().anyMatch(order -> order.getId() == id));
        // Built the same way the shadow builds a source, from the app context and the sound's URI,
        // so contains can match it.
        DataSource newOrderSound = DataSource.toDataSource(application, application.getSoundFactory().getNewOrderSound().getUri());
        await(() -> playedSounds.contains(newOrderSound));
    }

    @Test
    public void stoppedAppEndsItsSoundThread() throws Exception {
        application.getApiFacade().login("driver1", "1111");
        await(application.getApiFacade()::isAuthorized);
        // A snapshot of the live threads, so that only threads created by start are considered.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        application.start();
        // A one-element array lets the lambda below hand the thread it found back to the test.
        Thread[] sounds = new Thread[1];
        await(() -> {
            Thread.getAllStackTraces().forEach((thread, frames) -> {
                // A new thread is taken as the sound thread when any frame on its stack belongs to
                // SimpleSoundPlayQueue or a class nested in it.
                if (!before.contains(thread) && Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith(SimpleSoundPlayQueue.class.getName()))) {
                    sounds[0] = thread;
                }
            });
            return sounds[0] != null;
        });

        application.stop();

        // Waits at most 5 seconds; a thread still running after that fails the assertion.
        sounds[0].join(5000);
        assertFalse(sounds[0].isAlive());
    }

    @Test
    public void editedOwnOrderBringsTheOrderChangedDialog() throws Exception {
        MainTabViewActivity main = standIn.signedInMainScreen().get();

        standIn.server.editOrder(105, "{\"comment\":\"Подъезд 3\"}");
        standIn.runUpdate();

        // The order-changed dialog is tagged with the order id, here 105.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("ORDER_DIFF_105") != null);
    }

    @Test
    public void eachUpdateEndArmsTheNextUpdate() throws Exception {
        // By the time this returns, the first update has ended and armed the next update alarm.
        standIn.signedInMainScreen();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        // Keeps the last alarm whose PendingIntent targets UpdateScheduleReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (UpdateScheduleReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                next = alarm;
            }
        }
        // The count is taken before firing, so the wait needs a cycle that this alarm started.
        int ends = standIn.updates();

        alarms.fireAlarm(next);

        await(() -> standIn.updates() > ends);
    }

    @Test
    public void stoppedServerShowsTheConnectionError() throws Exception {
        MainTabViewActivity main = standIn.signedInMainScreen().get();

        standIn.server.stop();
        // Even with the server gone, the cycle still sends UPDATE_END; otherwise runUpdate would
        // time out.
        standIn.runUpdate();

        ImageView connection = main.findViewById(R.id.connection_state);
        // getCreatedFromResId tells which drawable resource the status icon was set from.
        assertEquals(R.drawable.remote_host_not_responding, shadowOf(connection.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ownOrderInTransitFeedsTheTaximeter() throws Exception {
        standIn.signedInMainScreen();

        standIn.server.editOrder(105, "{\"orderState\":\"InTransit\",\"tariffName\":\"Комфорт\"}");
        standIn.runUpdate();

        // UpdateService.currentOrder is static, and the update fills it with the order it is now
        // carrying.
        assertEquals(105, UpdateService.currentOrder.getId());
        assertEquals(Taximeter.State.InTransit, application.getTaximeter().getState());
        assertEquals(UpdateService.currentOrder.getTariff(), application.getTaximeter().getTariff());
    }
}
