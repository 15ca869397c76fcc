package com.pelvalin.taxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelvalin.taxi.client.controller.LoginActivity;
import com.pelvalin.taxi.client.controller.MainTabViewActivity;
import com.pelvalin.taxi.client.infrastructure.UpdateScheduleReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import dispatch.DispatchServer;

/**
 * Starts the stand-in dispatch server from stubs/server/data.json on a free port and points the
 * app's preferences at it, and counts the app's update cycles from then on.
 */
public class StandInServer extends ExternalResource {

    public DispatchServer server;

    private final AtomicInteger updateEnds = new AtomicInteger();

    @Override
    protected void before() throws Throwable {
        server = DispatchServer.start(0, new File("stubs/server/data.json"));
        Application.getInstance().getPreferences().setServerHost("localhost");
        Application.getInstance().getPreferences().setServerPort(server.getPort());
        LocalBroadcastManager.getInstance(Application.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateEnds.incrementAndGet();
            }
        }, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_END"));
    }

    /**
     * Also drops the process-wide LocalBroadcastManager, so the next test's Application and
     * screens don't share it with this one's.
     */
    @Override
    protected void after() {
        server.stop();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * How many update cycles the app has ended since the test began.
     */
    public int updates() {
        return updateEnds.get();
    }

    /**
     * Signs in as driver1 and returns the main screen once the first update has come in.
     */
    public ActivityController<MainTabViewActivity> signedInMainScreen() throws Exception {
        ActivityController<LoginActivity> login = signIn("driver1", "1111");
        await(login.get()::isFinishing);
        login.pause().stop().destroy();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        ActivityController<MainTabViewActivity> main = Robolectric.buildActivity(MainTabViewActivity.class, next).setup();
        await(() -> updateEnds.get() > 0);
        return main;
    }

    /**
     * Runs one update cycle as the schedule's alarm does and waits for it to end.
     */
    public void runUpdate() throws InterruptedException {
        int ends = updateEnds.get();
        Application application = Application.getInstance();
        application.sendBroadcast(new Intent(application, UpdateScheduleReceiver.class));
        await(() -> updateEnds.get() > ends);
    }

    public String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /**
     * Runs the main looper until the condition holds; the app's HTTP calls finish on background
     * threads and post their answers to it.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Starts the launcher activity from the launcher intent, as Android does.
     */
    public static Activity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // As on Android, an activity that finishes in onCreate goes no further.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /**
     * Starts the app from the launcher without a token, then types the login and password into
     * the login screen it opens and presses its button.
     */
    public static ActivityController<LoginActivity> signIn(String login, String password) throws Exception {
        launch();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, next).setup();
        LoginActivity activity = controller.get();
        ((TextView) activity.findViewById(R.id.login)).setText(login);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        button(activity.getWindow().getDecorView(), activity.getString(R.string.enter)).performClick();
        return controller;
    }

    /**
     * The button under the view with the given text, or null.
     */
    public static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * The floating widget the app has added to the window manager, or null.
     */
    public static View widget() {
        WindowManager windowManager = (WindowManager) Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.widget_orders_count) != null) {
                return view;
            }
        }
        return null;
    }
}
