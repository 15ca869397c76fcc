/*
 * Declares an iterable sequence that is read by position and sized by getCount.
 */
package ru.lorvalia.common.util;

public interface Indexable<T> extends Iterable<T> {

	int getCount();

	T get(int index);
}
