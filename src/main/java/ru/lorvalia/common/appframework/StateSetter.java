/*
 * Receives a T; BaseFragment passes it the deserialized state when resuming.
 */
package ru.lorvalia.common.appframework;

public interface StateSetter<T> {

    void setState(T state);

}
