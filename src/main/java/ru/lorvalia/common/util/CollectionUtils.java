/*
 * Builds new lists, either by appending varargs to a list or by transforming each element.
 */
package ru.lorvalia.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class CollectionUtils {

	@SafeVarargs
	public static <T> List<T> listByAppending(List<T> head, T... tail) {
		List<T> result;
		// A null head yields Arrays.asList(tail), a fixed-size list backed by the tail array,
		// whereas a non-null head yields a new ArrayList.
		if (head != null) {
			result = new ArrayList<>(head.size() + tail.length);
			result.addAll(head);
			result.addAll(Arrays.asList(tail));
		} else {
			result = Arrays.asList(tail);
		}
		return result;
	}

	public static <S, T> List<T> map(List<S> src, Transformer<S, T> transformer) {
		List<T> result = new ArrayList<>(src.size());
		Iterator<S> iterator = src.iterator();
		while (iterator.hasNext()) {
			result.add(transformer.transform(iterator.next()));
		}
		return result;
	}
}
