/*
 * Shows a dialog with a fixed title and a message chosen by string resource id, and tells the
 * host's listener when the dialog closes.
 */
package com.pelvalin.taxi.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import ru.lorvalia.common.android.view.RequestPermissionRationaleListener;

public class RequestPermissionRationaleFragment extends BaseDialogFragment<RequestPermissionRationaleListener> {

    private static final String MESSAGE_RES_ID = "messageResId";

    /**
     * Stores the message id in the fragment arguments, which the framework keeps when it recreates
     * the fragment.
     */
    public static RequestPermissionRationaleFragment newInstance(int messageResId) {
        RequestPermissionRationaleFragment fragment = new RequestPermissionRationaleFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(MESSAGE_RES_ID, messageResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected Class<? extends RequestPermissionRationaleListener> getListenerClass() {
        return RequestPermissionRationaleListener.class;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button has no handler, so tapping it only closes the dialog, and closing
        // leads to onDismiss.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.request_permission_title)
                .setMessage(getArguments().getInt(MESSAGE_RES_ID))
                .setPositiveButton(R.string.dialog_dismiss, null)
                .create();
    }

    /**
     * Runs on every close, whether by the button, back or an outside touch. The listener lookup
     * may return null, so it is checked before the callback.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        RequestPermissionRationaleListener listener = getListener();
        if (listener != null) {
            listener.onRequestPermissionRationaleDismiss();
        }
    }
}
