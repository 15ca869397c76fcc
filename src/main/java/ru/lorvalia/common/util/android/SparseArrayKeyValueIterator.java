/*
 * Walks a SparseArray by storage index, pairing keyAt and valueAt into one SparseKeyValue per
 * step.
 */
package ru.lorvalia.common.util.android;

import android.util.SparseArray;

import java.util.Iterator;

public class SparseArrayKeyValueIterator<T> implements Iterator<SparseKeyValue<T>> {

	private final SparseArray<T> array;
	private int index;

	public SparseArrayKeyValueIterator(SparseArray<T> array) {
		this.array = array;
	}

	@Override
	public boolean hasNext() {
		return array.size() > index;
	}

	@Override
	public SparseKeyValue<T> next() {
		final SparseKeyValue<T> keyValue = new SparseKeyValue<>(array.keyAt(index), array.valueAt(index));
		index++;
		return keyValue;
	}

	@Override
	public void remove() {
		// removes the element last returned by next()
		if (index > 0) {
			// Stepping back before removeAt makes the following next return the entry that shifts
			// into the freed slot.
			index--;
			array.removeAt(index);
		}
	}
}
