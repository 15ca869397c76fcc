/*
 * Declares a callback that takes a primitive int, so no boxing occurs.
 */
package ru.lorvalia.common.util;

public interface IntCallable {

	void apply(int value);
}
