/*
 * Declares a callback that consumes one value and returns nothing.
 */
package ru.lorvalia.common.util;

public interface Callable<T> {

	void apply(T object);
}
