package com.pelvalin.taxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelvalin.taxi.client.controller.LoginActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dispatch.DispatchServer;

/**
 * Starts the stand-in dispatch server from stubs/server/data.json on a free port and points the
 * app's preferences at it.
 */
public class StandInServer extends ExternalResource {

    public DispatchServer server;

    @Override
    protected void before() throws Throwable {
        server = DispatchServer.start(0, new File("stubs/server/data.json"));
        Application.getInstance().getPreferences().setServerHost("localhost");
        Application.getInstance().getPreferences().setServerPort(server.getPort());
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
}
