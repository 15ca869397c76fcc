/*
 * Tests PermissionChecker's two request paths. A request from a plain context starts the given
 * activity class; the test then builds that activity from the started intent and feeds it a
 * permission result. A request from an activity gets its result on that activity directly. Each
 * answer lands in the answers list through callback, so the asserts check both which answers
 * arrive and how many.
 */
package ru.lorvalia.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorvalia.common.android.view.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Concrete BaseActivity subclass, passed to the checker as the activity to start and built by
     * asking(); its rationale hook is left empty.
     */
    public static class AskingActivity extends BaseActivity {
        @Override
        protected void showPermissionRationale() {
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final PermissionChecker.Callback callback = new PermissionChecker.Callback() {
        @Override
        public void onDenied() {
            answers.add("denied");
        }

        @Override
        public void onGranted() {
            answers.add("granted");
        }
    };

    /**
     * Builds the activity with the given intent and runs it through its setup lifecycle.
     */
    private AskingActivity asking(Intent intent) {
        return Robolectric.buildActivity(AskingActivity.class, intent).setup().get();
    }

    /**
     * The activity the context-based request started asks and gets the given result.
     */
    private void answer(int result) {
        // Builds the activity from the intent the context request started and delivers the result
        // for request code 7 to it.
        asking(shadowOf(context).getNextStartedActivity()).onRequestPermissionsResult(7, LOCATION, new int[] {result});
        // Runs whatever the result posted to the main looper, so the callback has fired before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestFromAContextWithoutArgsGetsOnlyItsOwnAnswer() {
        PermissionChecker.requestPermissions(LOCATION, 7, null, context, AskingActivity.class, callback);
        answer(PackageManager.PERMISSION_GRANTED);
        // Asked once more with the same id, and denied this time.
        PermissionChecker.requestPermissions(LOCATION, 7, null, context, AskingActivity.class, callback);
        answer(PackageManager.PERMISSION_DENIED);

        // Exactly one entry per request: each answer reaches the shared callback once, and the
        // second request's denial does not repeat the first answer.
        assertEquals(Arrays.asList("granted", "denied"), answers);
    }

    @Test
    public void dismissedDialogIsNoGrant() {
        AskingActivity activity = asking(new Intent(context, AskingActivity.class));
        // Activity request with a callback; the empty result arrays below must count as a denial.
        PermissionChecker.requestPermissions(LOCATION, 3, activity, null, callback);
        // An interrupted request brings empty results.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);

        assertEquals(Arrays.asList("denied"), answers);
    }

    @Test
    public void requestFromAnActivityNeedsNoCallback() {
        AskingActivity activity = asking(new Intent(context, AskingActivity.class));
        // No callback is set, so the result below is handled without one and must not throw.
        PermissionChecker.requestPermissions(LOCATION, 3, activity, null, null);
        activity.onRequestPermissionsResult(3, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(context).grantPermissions(LOCATION);

        // Once the permission is granted, the same request returns true.
        assertTrue(PermissionChecker.requestPermissions(LOCATION, 3, activity, null, null));
    }
}
