package com.pelvalin.taxi.client;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalin.taxi.client.controller.FreeOrdersFragment;
import com.pelvalin.taxi.client.controller.LoginActivity;
import com.pelvalin.taxi.client.controller.MainTabViewActivity;
import com.pelvalin.taxi.client.infrastructure.UpdateScheduleReceiver;
import com.pelvalin.taxi.client.infrastructure.UpdateService;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.Taximeter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    private final AtomicInteger updateEnds = new AtomicInteger();

    private final List<DataSource> playedSounds = new CopyOnWriteArrayList<>();

    @Before
    public void countUpdatesAndSounds() {
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateEnds.incrementAndGet();
            }
        }, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_END"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playedSounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
    }

    private MainTabViewActivity signedInMainScreen() throws Exception {
        ActivityController<LoginActivity> login = StandInServer.signIn("driver1", "1111");
        await(login.get()::isFinishing);
        login.pause().stop().destroy();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        MainTabViewActivity main = Robolectric.buildActivity(MainTabViewActivity.class, next).setup().get();
        await(() -> updateEnds.get() > 0);
        return main;
    }

    private void runUpdate() throws InterruptedException {
        int ends = updateEnds.get();
        application.sendBroadcast(new Intent(application, UpdateScheduleReceiver.class));
        await(() -> updateEnds.get() > ends);
    }

    @Test
    public void signingInOpensTheMainScreenWithTheServersOrders() throws Exception {
        MainTabViewActivity main = signedInMainScreen();

        assertNotNull(application.getPreferences().getToken());
        assertTrue(application.isRunning());
        List<Order> free = application.getApiFacade().getOrderRepository().getFreeOrders();
        assertTrue(free.size() > 1);
        FreeOrdersFragment tab = null;
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FreeOrdersFragment) {
                tab = (FreeOrdersFragment) fragment;
            }
        }
        assertEquals(free.size(), tab.getListAdapter().getCount());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorInAnAlert() throws Exception {
        StandInServer.signIn("driver1", "0000");

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Неверный логин или пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(application.getPreferences().getToken());
    }

    @Test
    public void newFreeOrderOnTheServerIsQueuedWithItsSound() throws Exception {
        application.getApiFacade().login("driver1", "1111");
        await(application.getApiFacade()::isAuthorized);
        application.start();
        await(() -> updateEnds.get() > 0);

        int id = standIn.server.addOrder("{\"fromAddress\":\"Пушкинская пл., 2\",\"fromLocation\":{\"latitude\":55.765,\"longitude\":37.606},\"serveInMinutes\":20}");
        runUpdate();

        assertTrue(application.getNewFreeOrdersQueue().stream().anyMatch(order -> order.getId() == id));
        DataSource newOrderSound = DataSource.toDataSource(application, application.getSoundFactory().getNewOrderSound().getUri());
        await(() -> playedSounds.contains(newOrderSound));
    }

    @Test
    public void editedOwnOrderBringsTheOrderChangedDialog() throws Exception {
        MainTabViewActivity main = signedInMainScreen();

        standIn.server.editOrder(105, "{\"comment\":\"Подъезд 3\"}");
        runUpdate();

        await(() -> main.getSupportFragmentManager().findFragmentByTag("ORDER_DIFF_105") != null);
    }

    @Test
    public void eachUpdateEndArmsTheNextUpdate() throws Exception {
        signedInMainScreen();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (UpdateScheduleReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                next = alarm;
            }
        }
        int ends = updateEnds.get();

        alarms.fireAlarm(next);

        await(() -> updateEnds.get() > ends);
    }

    @Test
    public void stoppedServerShowsTheConnectionError() throws Exception {
        MainTabViewActivity main = signedInMainScreen();

        standIn.server.stop();
        runUpdate();

        ImageView connection = main.findViewById(R.id.connection_state);
        assertEquals(R.drawable.remote_host_not_responding, shadowOf(connection.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void ownOrderInTransitFeedsTheTaximeter() throws Exception {
        signedInMainScreen();

        standIn.server.editOrder(105, "{\"orderState\":\"InTransit\",\"tariffName\":\"Комфорт\"}");
        runUpdate();

        assertEquals(105, UpdateService.currentOrder.getId());
        assertEquals(Taximeter.State.InTransit, application.getTaximeter().getState());
        assertEquals(UpdateService.currentOrder.getTariff(), application.getTaximeter().getTariff());
    }
}
