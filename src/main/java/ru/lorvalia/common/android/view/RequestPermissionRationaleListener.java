package ru.lorvalia.common.android.view;

/**
 * BaseActivity forwards this dismissal once to the pending rationale listener.
 */
public interface RequestPermissionRationaleListener {
    /**
     * Вызывается при закрытии окна с объяснением запроса разрешений;
     */
    void onRequestPermissionRationaleDismiss();
}
