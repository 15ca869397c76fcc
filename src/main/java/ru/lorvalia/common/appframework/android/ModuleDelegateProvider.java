/*
 * Looks up an optional delegate implementing the given interface; null when there is none.
 */
package ru.lorvalia.common.appframework.android;

import android.support.annotation.Nullable;

public interface ModuleDelegateProvider {

    @Nullable
    <T> T getModuleDelegate(Class<T> moduleClass);

}
