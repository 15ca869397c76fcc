/*
 * Wraps a SparseArray as an Iterable of key-value pairs. Each iterator call makes a new
 * SparseArrayKeyValueIterator, so every loop starts at index 0 over the live array.
 */
package ru.lorvalia.common.util.android;

import android.util.SparseArray;

import java.util.Iterator;

public class SparseArrayKeyValueIterable<T> implements Iterable<SparseKeyValue<T>> {

	private final SparseArray<T> sparseArray;

	public SparseArrayKeyValueIterable(SparseArray<T> sparseArray) {
		this.sparseArray = sparseArray;
	}

	@Override
	public Iterator<SparseKeyValue<T>> iterator() {
		return new SparseArrayKeyValueIterator<>(sparseArray);
	}
}
