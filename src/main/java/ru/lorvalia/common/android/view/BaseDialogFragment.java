package ru.lorvalia.common.android.view;

import android.support.v4.app.DialogFragment;

abstract public class BaseDialogFragment<T> extends DialogFragment {
    /**
     * Returns listener of the dialog: the activity or the target fragment, whichever implements the listener class;
     */
    public T getListener() {
        Class<? extends T> listenerClass = getListenerClass();
        // The activity is checked first, so it wins when both match. A missing target fragment
        // fails isInstance, and the result is then null.
        if (listenerClass.isInstance(getActivity())) {
            return (listenerClass.cast(getActivity()));
        } else if (listenerClass.isInstance(getTargetFragment())) {
            return (listenerClass.cast(getTargetFragment()));
        } else {
            return (null);
        }
    }

    /**
     * Returns the listener class;
     */
    abstract protected Class<? extends T> getListenerClass();
}
