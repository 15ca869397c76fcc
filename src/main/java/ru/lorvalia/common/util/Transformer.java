/*
 * Declares a conversion from S to T, which CollectionUtils.map applies to each element.
 */
package ru.lorvalia.common.util;

public interface Transformer<S, T> {

	T transform(S src);
}
