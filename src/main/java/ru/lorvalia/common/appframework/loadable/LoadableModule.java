package ru.lorvalia.common.appframework.loadable;

/**
 * A module that can be loaded (presenter exposes all loading-related methods from this interface)
 */
public interface LoadableModule {

    LoadingState getLoadingState();

    /**
     * Load the content
     *
     * @param delegate {@link Delegate} object
     */
    void load(Delegate delegate);

    /**
     * Load the content again unless it is currently loading
     *
     * @param delegate {@link Delegate} object
     */
    void reload(Delegate delegate);

    /**
     * Set the {@link LoadingState} of the Loadable module to {@link LoadingState#Loaded}
     */
    void setLoaded();

    /**
     * Set the {@link LoadingState} of the Loadable module to {@link LoadingState#Error}
     */
    void setLoadingError();

    /**
     * Should finish by calling setLoaded or setLoadingError; while the module stays Loading,
     * LoadablePresenter ignores both load and reload.
     */
    interface Delegate {

        /**
         * Notifies the delegate that the content requires loading
         */
        void onLoadableModuleLoad();

    }

}
