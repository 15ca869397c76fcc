/*
 * Walks an Indexable from position 0, reading each element with get while the index is below
 * getCount.
 */
package ru.lorvalia.common.util;

import java.util.Iterator;

public class IndexableIterator<T> implements Iterator<T> {

	private final Indexable<T> indexable;
	private int currentIndex = 0;

	public IndexableIterator(Indexable<T> indexable) {
		this.indexable = indexable;
	}

	@Override
	public boolean hasNext() {
		// getCount is read again on each call, so a size change during the loop moves the end.
		return currentIndex < indexable.getCount();
	}

	@Override
	public T next() {
		return indexable.get(currentIndex++);
	}

	@Override
	public void remove() {
		// removal is not supported, does nothing
	}
}
