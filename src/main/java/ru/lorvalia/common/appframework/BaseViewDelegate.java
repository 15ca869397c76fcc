package ru.lorvalia.common.appframework;

/**
 * Generic view delegate interface
 */
public interface BaseViewDelegate {

    /**
     * Notifies the delegate that the view is about to be paused
     */
    void onViewPause();

    /**
     * Notifies the delegate that the view is resumed
     */
    void onViewResume();

}
