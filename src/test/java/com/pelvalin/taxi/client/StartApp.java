package com.pelvalin.taxi.client;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.pelvalin.taxi.client.controller.LoginActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program's start in its host: runs the app under Robolectric against the stand-in server,
 * signs in when -Dlogin and -Dpassword are given, and saves the screen to target/screen.png.
 * Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void start() throws Exception {
        // The app's sounds play in the host.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        Activity screen;
        String login = System.getProperty("login");
        if (login != null) {
            ActivityController<LoginActivity> signIn = StandInServer.signIn(login, System.getProperty("password", ""));
            // Signed in, or an alert other than the progress dialog (a wrong password) came up.
            await(() -> signIn.get().isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            if (signIn.get().isFinishing()) {
                signIn.pause().stop().destroy();
                screen = open(shadowOf(signIn.get()).getNextStartedActivity());
            } else {
                screen = signIn.get();
            }
        } else {
            screen = StandInServer.launch();
            if (screen.isFinishing()) {
                screen = open(shadowOf(screen).getNextStartedActivity());
            }
        }
        // Lets the first updates arrive and their dialogs open.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + screen.getClass().getSimpleName() + " saved to target/screen.png");
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }
}
