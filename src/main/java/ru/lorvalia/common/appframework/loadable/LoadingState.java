/*
 * States a loadable module passes through; LoadablePresenter never assigns Canceled.
 */
package ru.lorvalia.common.appframework.loadable;

public enum LoadingState {

    Initial,

    Loading,

    Loaded,

    Canceled,

    Error

}
