/*
 * Declares a supplier that takes no arguments and returns a T.
 */
package ru.lorvalia.common.util;

public interface Function0<T> {

	T apply();
}
