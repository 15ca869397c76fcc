/*
 * Receives a T; BaseFragment passes it the serializer's value when saving state.
 */
package ru.lorvalia.common.appframework;

public interface StateGetter<T> {

    void getState(T state);

}
