/*
 * Adapts a SparseArray for for-each loops over its values or its key-value pairs, and converts
 * between SparseArray and List.
 */
package ru.lorvalia.common.util.android;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.lorvalia.common.util.IntFunction1;

public abstract class SparseArrayUtils {

	public static <T> Iterable<T> iterable(SparseArray<T> sparseArray) {
		return new SparseArrayIterable<>(sparseArray);
	}

	public static <T> Iterable<SparseKeyValue<T>> keyValueIterable(SparseArray<T> sparseArray) {
		return new SparseArrayKeyValueIterable<>(sparseArray);
	}

	/**
	 * SparseArray keeps its keys sorted, so the values come out in ascending key order; the keys
	 * themselves are dropped.
	 */
	public static <T> List<T> toList(@NonNull SparseArray<T> sparseArray) {
		final List<T> result = new ArrayList<>(sparseArray.size());
		for (int i = 0; i < sparseArray.size(); i++) {
			result.add(sparseArray.valueAt(i));
		}
		return result;
	}

	/**
	 * intFunction gives each element's key; if two elements share a key, the later one in the list
	 * replaces the earlier.
	 */
	public static <T> SparseArray<T> toSparseArray(@NonNull List<T> list, IntFunction1<T> intFunction) {
		final SparseArray<T> result = new SparseArray<>(list.size());
		for (T element : list) {
			result.put(intFunction.map(element), element);
		}
		return result;
	}
}
