/*
 * Presenter that keeps a LoadingState and pushes each change to its LoadableView. load and reload
 * switch to Loading and ask the delegate to fetch, while setLoaded and setLoadingError record the
 * outcome.
 */
package ru.lorvalia.common.appframework.loadable;

import ru.lorvalia.common.appframework.BaseViewDelegate;

public class LoadablePresenter implements BaseViewDelegate, LoadableModule {

    private LoadingState loadingState = LoadingState.Initial;

    private final LoadableView view;

    public LoadablePresenter(final LoadableView view) {
        this.view = view;
    }

    private void setLoadingState(final LoadingState state) {
        this.loadingState = state;
        view.setLoadingState(this.loadingState);
    }

    @Override
    public LoadingState getLoadingState() {
        return loadingState;
    }

    @Override
    public void load(final Delegate delegate) {
        // Skips when already Loading or Loaded, so a first load, or a retry after Error or
        // Canceled, goes ahead.
        if (loadingState == LoadingState.Loading || loadingState == LoadingState.Loaded) return;
        setLoadingState(LoadingState.Loading);
        delegate.onLoadableModuleLoad();
    }

    @Override
    public void onViewPause() {

    }

    @Override
    public void onViewResume() {

    }

    @Override
    public void reload(final Delegate delegate) {
        // Unlike load, only Loading blocks here, so Loaded content can be fetched again.
        if (loadingState == LoadingState.Loading) return;
        setLoadingState(LoadingState.Loading);
        delegate.onLoadableModuleLoad();
    }

    @Override
    public void setLoaded() {
        setLoadingState(LoadingState.Loaded);
    }

    @Override
    public void setLoadingError() {
        setLoadingState(LoadingState.Error);
    }

}
