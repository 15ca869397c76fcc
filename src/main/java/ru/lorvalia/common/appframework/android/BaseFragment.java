/*
 * Android fragment base that forwards pause and resume to an optional view delegate, restores
 * state once after view creation, saves state, and builds chaining proxies for module delegates.
 * onViewCreated keeps the incoming Bundle. The next onResume hands that Bundle to
 * customRestoreViewState, then deserializes it into the state setter when both a deserializer and
 * a setter are set, and then clears it. onSaveInstanceState passes the serializer's result for the
 * outgoing Bundle to the state getter. Each of these pairs works only when both halves have been
 * set.
 */
package ru.lorvalia.common.appframework.android;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import ru.lorvalia.common.appframework.BaseViewDelegate;
import ru.lorvalia.common.appframework.StateGetter;
import ru.lorvalia.common.appframework.StateSetter;

public abstract class BaseFragment<InState, OutState> extends ru.lorvalia.common.android.view.BaseFragment implements ModuleDelegateProvider {

    /**
     * Bundle from the latest onViewCreated, kept until the next onResume consumes it; null after
     * that.
     */
    private Bundle savedInstanceState;

    private BaseViewDelegate viewDelegate;

    private StateBundleDeserializer<InState> stateDeserializer;
    private StateBundleSerializer<OutState> stateSerializer;

    private StateSetter<InState> stateSetter;
    private StateGetter<OutState> stateGetter;

    /**
     * Hook for restoring custom view state; called on every resume
     */
    protected void customRestoreViewState(@Nullable final Bundle savedInstanceState) {

    }

    /**
     * Override this method to provide custom module delegates
     */
    @Nullable
    @Override
    public <T> T getModuleDelegate(final Class<T> moduleClass) {
        // Null here means a fragment whose target is this one finds no delegate to chain to.
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T> T moduleDelegateProxy(@Nullable final T delegate, final Class<T> moduleClass) {

        // Each call reaches delegate first, if there is one; if the target fragment supplies a
        // delegate for the same interface, that one is called too and its return value is returned.
        return (T) Proxy.newProxyInstance(moduleClass.getClassLoader(), new Class[] { moduleClass }, (final Object proxy, final Method method, final Object[] methodArgs) -> {

            // With no delegate the result starts as null, so a call returns null unless the target
            // supplies a delegate.
            Object result = (delegate != null) ? method.invoke(delegate, methodArgs) : null;

            // The target fragment is read on every call, not when the proxy is built, so a later
            // change of target takes effect.
            final Fragment targetFragment = getTargetFragment();
            if (targetFragment != null && targetFragment instanceof ModuleDelegateProvider) {
                final T targetDelegate = ((ModuleDelegateProvider) targetFragment).getModuleDelegate(moduleClass);
                if (targetDelegate != null) {
                    result = method.invoke(targetDelegate, methodArgs);
                }
            }

            return result;

        });

    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        if (viewDelegate != null) {
            viewDelegate.onViewPause();
        }
    }

    /**
     * Call to super <b>must be the first</b> method call in your subclass
     */
    @CallSuper
    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, but gets the saved Bundle only on the first resume after
        // onViewCreated; later resumes pass null.
        customRestoreViewState(savedInstanceState);

        if (savedInstanceState != null) {

            if (stateDeserializer != null && stateSetter != null) {
                stateSetter.setState(stateDeserializer.deserializeState(savedInstanceState));
            }

            // set savedInstanceState to null to prevent restoring state second time
            savedInstanceState = null;

        }

        if (viewDelegate != null) {
            viewDelegate.onViewResume();
        }

    }

    /**
     * Call to super <b>must be the last</b> method call in your subclass
     */
    @CallSuper
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (stateGetter != null && stateSerializer != null) {
            // The serializer's value for the outgoing Bundle goes to the getter; if either one is
            // unset, this step is skipped.
            stateGetter.getState(stateSerializer.serializeState(outState));
        }

    }

    @CallSuper
    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept rather than applied here; the next onResume consumes it, so a state setter assigned
        // before then still receives the restored state.
        this.savedInstanceState = savedInstanceState;
    }

    protected <T> T resumedFragmentModuleDelegateProxy(@Nullable final T delegate, final Class<T> moduleClass) {
        // The delegate is first wrapped by resumedFragmentProxy, and that wrapper becomes the
        // first call target of the chaining proxy.
        return moduleDelegateProxy(resumedFragmentProxy(null, delegate, moduleClass), moduleClass);
    }

    public void setStateDeserializer(final StateBundleDeserializer<InState> stateDeserializer) {
        this.stateDeserializer = stateDeserializer;
    }

    public void setStateGetter(final StateGetter<OutState> stateGetter) {
        this.stateGetter = stateGetter;
    }

    public void setStateSerializer(final StateBundleSerializer<OutState> stateSerializer) {
        this.stateSerializer = stateSerializer;
    }

    public void setStateSetter(final StateSetter<InState> stateSetter) {
        this.stateSetter = stateSetter;
    }

    public void setViewDelegate(final BaseViewDelegate viewDelegate) {
        this.viewDelegate = viewDelegate;
    }

}
