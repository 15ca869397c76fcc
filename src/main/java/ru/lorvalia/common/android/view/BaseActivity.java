/*
 * Routes runtime-permission results and the permission rationale between this activity and
 * PermissionChecker. Result listeners are stored by request code through setListener, called once
 * when a matching result arrives, then dropped. On each onResumeFragments the activity hands
 * itself and its rationale object to PermissionChecker.handlePermissionsRequest. The rationale's
 * listener is held until the subclass reports dismissal.
 */
package ru.lorvalia.common.android.view;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import ru.lorvalia.common.android.PermissionChecker;

abstract public class BaseActivity extends AppCompatActivity implements PermissionChecker.ResultProvider, RequestPermissionRationaleListener {
    /**
     * Keyed by request code; registering again with the same code replaces the earlier listener.
     */
    private final SparseArray<Listener> requestPermissionResultProviderListeners = new SparseArray<Listener>();

    private PermissionChecker.PermissionRationale.Listener permissionRationaleListener;

    protected final PermissionChecker.PermissionRationale permissionRationale = listener -> {
        // Stored before the dialog is shown, so a dismissal reported during
        // showPermissionRationale still reaches this listener.
        this.permissionRationaleListener = listener;
        showPermissionRationale();
    };

    @Override
    public void onRequestPermissionRationaleDismiss() {
        if (permissionRationaleListener != null) {
            permissionRationaleListener.onDismiss();
            // Cleared after the call, so a repeated dismiss does nothing.
            permissionRationaleListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        PermissionChecker.ResultProvider.Listener l = requestPermissionResultProviderListeners.get(requestCode);
        if (l != null) {
            l.onResult(permissions, grantResults);
            // Removed after use, making each registration one-shot; results with unregistered
            // codes are ignored.
            requestPermissionResultProviderListeners.remove(requestCode);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        PermissionChecker.handlePermissionsRequest(this, permissionRationale);
    }

    /**
     * Shows permission rationale dialog according to its implementation;
     */
    abstract protected void showPermissionRationale();

    /**
     * Sets listeners to call when requesting the runtime permissions.
     */
    @Override
    public void setListener(Listener listener, int requestCode) {
        requestPermissionResultProviderListeners.put(requestCode, listener);
    }
}
