/*
 * Filters and maps arrays so that the results carry a real element type instead of Object[].
 */
package ru.lorvalia.common.util;

import android.support.annotation.NonNull;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {

	/**
	 * Keeps the elements whose check is true, in source order; with no match the result is an
	 * empty array of src's runtime type.
	 */
	public static <T> T[] filter(final Condition<T> condition, final T... src) {
		final List<T> results = new ArrayList<>(src.length);
		for (final T elem : src) {
			if (condition.check(elem)) {
				results.add(elem);
			}
		}
		// keep the component type of the source array
		return results.toArray(Arrays.copyOf(src, 0));
	}

	/**
	 * Fills a new tClass array slot by slot from src, so lengths and positions match and an empty
	 * src gives an empty array.
	 */
	public static <S, T> T[] map(@NonNull final S[] src, @NonNull final Class<T> tClass, @NonNull final Function1<S, T> function) {
		//noinspection unchecked
		final T[] results = (T[]) Array.newInstance(tClass, src.length);

		for (int i = 0; i < src.length; i++) {
			results[i] = function.apply(src[i]);
		}

		return results;
	}

	public interface Condition<T> {

		boolean check(T object);
	}
}
