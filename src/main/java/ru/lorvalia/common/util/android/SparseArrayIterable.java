package ru.lorvalia.common.util.android;

import android.util.SparseArray;

import java.util.Iterator;

/**
 * The values of a SparseArray in ascending key order. Each call to iterator() starts a fresh pass
 * over the live sparseArray, as SparseArrayKeyValueIterable does.
 */
public class SparseArrayIterable<T> implements Iterable<T> {

	private final SparseArray<T> sparseArray;

	public SparseArrayIterable(SparseArray<T> sparseArray) {
		this.sparseArray = sparseArray;
	}

	@Override
	public Iterator<T> iterator() {
		final Iterator<SparseKeyValue<T>> keyValueIterator = new SparseArrayKeyValueIterator<>(sparseArray);
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return keyValueIterator.hasNext();
			}

			@Override
			public T next() {
				return keyValueIterator.next().getValue();
			}

			@Override
			public void remove() {
				keyValueIterator.remove();
			}
		};
	}
}
