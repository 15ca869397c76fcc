/*
 * Checks and requests Android runtime permissions in two ways: directly from an Activity with an
 * optional rationale step, or from any Context by starting a target activity and waiting for a
 * local broadcast reply. In the Context-based way, requestPermissions starts the target activity
 * with ACTION_REQUEST_PERMISSIONS, the permission list and a request id. That activity calls
 * handlePermissionsRequest, which runs the Activity-based request and broadcasts a granted or
 * denied action suffixed with the id. Receivers registered before the activity started pass that
 * reply to the caller's Callback. The Activity-based request reports its outcome only through an
 * activity that implements ResultProvider.
 */
package ru.lorvalia.common.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс для работы с запросом permissions на уровне Activity и Intent
 */
public abstract class PermissionChecker {
    private static final String EXTRA_REQUEST_ID = "REQUEST_ID";
    private static final String EXTRA_REQUESTED_PERMISSIONS = "REQUESTED_PERMISSIONS";
    private static final String ACTION_REQUEST_PERMISSIONS = "REQUEST_PERMISSIONS";
    /**
     * The request id is appended to these action names, so each request hears only its own reply.
     * Example: id 7 waits for LOCATION_PERMISSIONS_GRANTED7 or LOCATION_PERMISSIONS_DENIED7.
     */
    private static final String ACTION_PERMISSIONS_GRANTED = "LOCATION_PERMISSIONS_GRANTED";
    private static final String ACTION_PERMISSIONS_DENIED = "LOCATION_PERMISSIONS_DENIED";

    /**
     * Returns the permissions not currently granted, in input order, keeping any duplicates; an
     * empty input gives an empty array.
     */
    public static String[] filterNotGranted(@NonNull String[] permissions, Context context) {
        List<String> failedPermissions = new ArrayList<>();
        // Определение разрешений, по которым был отказ
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                failedPermissions.add(permission);
            }
        }
        return failedPermissions.toArray(new String[failedPermissions.size()]);
    }

    public static void handlePermissionsRequest(final FragmentActivity activity, @Nullable PermissionRationale permissionRationale) {
        // Запрос из другой Activity
        Intent activityIntent = activity.getIntent();
        // Only an intent started by the Context-based requestPermissions carries this action; any
        // other launch is left alone.
        if (ACTION_REQUEST_PERMISSIONS.equals(activityIntent.getAction())) {
            final String[] requestedPermissions = activityIntent.getStringArrayExtra(EXTRA_REQUESTED_PERMISSIONS);
            // A missing id defaults to 0.
            final int requestId = activityIntent.getIntExtra(EXTRA_REQUEST_ID, 0);
            requestPermissions(requestedPermissions, requestId, activity, permissionRationale, new Callback() {
                @Override
                public void onDenied() {
                    // LocalBroadcastManager has one instance per process, so the requester's
                    // receivers in the same process get this broadcast.
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(ACTION_PERMISSIONS_DENIED + requestId));
                }

                @Override
                public void onGranted() {
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(ACTION_PERMISSIONS_GRANTED + requestId));
                }
            });
            // Clearing the action keeps a later call with the same intent, for example after the
            // activity is recreated, from asking again.
            activity.getIntent().setAction(null);
        }
    }

    /**
     * Also true for an empty array.
     */
    public static boolean isGranted(String[] permissions, Context context) {
        return filterNotGranted(permissions, context).length == 0;
    }

    public static void requestPermissions(@NonNull final String[] permissions, final int requestId, @Nullable final Bundle requestArgs, final Context context, final Class<?> targetActivityClass, final Callback callback) {
        // When everything is already granted, the callback runs at once and no activity starts.
        if (isGranted(permissions, context)) {
            callback.onGranted();
        } else {
            Intent intent = new Intent(context, targetActivityClass);
            intent.setAction(ACTION_REQUEST_PERMISSIONS);
            intent.putExtra(EXTRA_REQUESTED_PERMISSIONS, permissions);
            if (requestArgs != null) intent.putExtras(requestArgs);
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            // NEW_TASK lets a Context that is not an activity, such as a service, start the
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Either reply ends the request, so each receiver unregisters both when it fires.
            final BroadcastReceiver[] receivers = new BroadcastReceiver[2];
            // Обработчик receiver по разрешению запроса
            LocalBroadcastManager.getInstance(context).registerReceiver(receivers[0] = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receivers[0]);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receivers[1]);
                    callback.onGranted();
                }
            }, new IntentFilter(ACTION_PERMISSIONS_GRANTED + requestId));
            // Обработчик receiver по запрету
            LocalBroadcastManager.getInstance(context).registerReceiver(receivers[1] = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receivers[0]);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(receivers[1]);
                    callback.onDenied();
                }
            }, new IntentFilter(ACTION_PERMISSIONS_DENIED + requestId));
            // The receivers are registered before the activity starts, so a reply cannot arrive
            // before anyone listens.
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when everything was already granted, and then the callback has already
     * run; false means any outcome arrives later through the callback.
     */
    public static boolean requestPermissions(@NonNull final String[] permissions, final int requestCode,
                                             @NonNull final Activity activity, @Nullable PermissionRationale permissionRationale, @Nullable final Callback callback) {
        final String[] failedPermissions = filterNotGranted(permissions, activity);

        if (failedPermissions.length == 0) {
            if (callback != null) callback.onGranted();
            return true;
        }

        boolean shouldShowPermissions = false;
        // A rationale is shown if any one requested permission calls for one.
        for (String permission : permissions) {
            shouldShowPermissions |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (shouldShowPermissions && permissionRationale != null) {
            // After the rationale is dismissed, the request repeats with only the missing
            // permissions and a null rationale, so the rationale is not shown a second time.
            permissionRationale.show(() -> {
                requestPermissions(failedPermissions, requestCode, activity, null, callback);
            });
        } else {
            // Results reach the callback only if there is one and the activity implements
            // ResultProvider and forwards the permission results to it.
            if (callback != null && activity instanceof ResultProvider) {
                ((ResultProvider)activity).setListener((resultPermissions, grantResults) -> {
                    // A dismissed dialog brings empty results, which grant nothing.
                    if (grantResults.length == 0) {
                        callback.onDenied();
                        return;
                    }
                    // A single result that is not granted denies the whole request.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            callback.onDenied();
                            return;
                        }
                    }
                    callback.onGranted();
                }, requestCode);
            }
            // Only the permissions still missing are requested, under the caller's request code,
            // which is also the code given to the listener above.
            ActivityCompat.requestPermissions(activity, failedPermissions, requestCode);
        }
        return false;
    }

    public interface Callback {
        public void onDenied();

        public void onGranted();
    }

    public interface PermissionRationale {
        public void show(Listener listener);

        interface Listener {
            void onDismiss();
        }
    }

    /**
     * The outcome of the Activity-based requestPermissions depends on the activity later calling
     * the Listener it was given with the permission results.
     */
    public interface ResultProvider {
        public void setListener(final Listener listener, final int requestCode);
        // Результаты получения запросов разрешений
        public interface Listener {
            public void onResult(String[] permissions, int[] grantResults);
        }
    }
}
