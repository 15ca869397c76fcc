/*
 * Declares a function from an object to a primitive int; toSparseArray uses it to pick keys.
 */
package ru.lorvalia.common.util;

public interface IntFunction1<T> {

	int map(T src);
}
