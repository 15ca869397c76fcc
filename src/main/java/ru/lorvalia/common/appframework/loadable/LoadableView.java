/*
 * Receives every loading state change the presenter makes.
 */
package ru.lorvalia.common.appframework.loadable;

public interface LoadableView {

    void setLoadingState(LoadingState state);

}
