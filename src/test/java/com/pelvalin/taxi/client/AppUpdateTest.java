/*
 * Checks how the signed-in main screen reacts when the server announces a newer release. With the
 * app at 5.3.6, setUpdate("5.4.0", "5.0.0", …) leads to the UPDATE_AVAILABLE dialog, while "6.0.0"
 * in both places leads to UPDATE_REQUIRED. The Before method signs in; each test then sets the
 * release on the server, runs one update cycle and presses a button on the dialog. Dialogs are
 * looked up by tag in the fragment manager of the screen kept from sign-in.
 */
package com.pelvalin.taxi.client;

import static com.pelvalin.taxi.client.StandInServer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.pelvalin.taxi.client.controller.MainTabViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The server announces a new release (the app is 5.3.6) while driver1 is on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application application = Application.getInstance();

    /**
     * Kept from the Before method so that shown() looks fragments up on the same activity.
     */
    private ActivityController<MainTabViewActivity> main;

    @Before
    public void signIn() throws Exception {
        main = standIn.signedInMainScreen();
    }

    /**
     * Null when no fragment with that tag is added; the cast assumes any fragment found is a
     * DialogFragment.
     */
    private DialogFragment shown(String tag) {
        return (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void laterPostponesTheOptionalUpdate() throws Exception {
        // The file path is empty here because this test never downloads the release.
        standIn.server.setUpdate("5.4.0", "5.0.0", "");
        standIn.runUpdate();
        await(() -> shown("UPDATE_AVAILABLE") != null);

        ((AlertDialog) shown("UPDATE_AVAILABLE").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> shown("UPDATE_AVAILABLE") == null);
        // A second cycle with the same release still on the server, to check that the postponement
        // holds.
        standIn.runUpdate();
        // Runs whatever that cycle posted, so a dialog it would show is added before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(application.getPreferences().isAppUpdateDelayed());
        assertNull(shown("UPDATE_AVAILABLE"));
    }

    @Test
    public void requiredUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        File release = File.createTempFile("release", ".apk");
        // A small file whose bytes are compared below with what the installer intent points to.
        Files.write(release.toPath(), new byte[] {'P', 'K', 3, 4});
        standIn.server.setUpdate("6.0.0", "6.0.0", release.getAbsolutePath());
        standIn.runUpdate();
        await(() -> shown("UPDATE_REQUIRED") != null);
        assertNull(shown("UPDATE_AVAILABLE"));
        // Empties the started-activity queue, so the next read returns what the button starts.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // Only what the update starts is looked at.
        }

        ((AlertDialog) shown("UPDATE_REQUIRED").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the button ends with the screen finishing, so waiting for that also covers the
        // download.
        await(main.get()::isFinishing);

        assertFalse(application.isRunning());
        Intent installer = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file named by the installer intent must hold exactly the release's bytes.
        assertArrayEquals(Files.readAllBytes(release.toPath()), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }
}
