/*
 * Declares a one-argument function from S to T.
 */
package ru.lorvalia.common.util;

public interface Function1<S, T> {

    T apply(S src);
}
