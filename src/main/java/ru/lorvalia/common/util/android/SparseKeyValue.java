/*
 * Carries one int key with its value, both fixed at construction, as the key-value iterator yields
 * them.
 */
package ru.lorvalia.common.util.android;

/**
 * One entry of a SparseArray.
 */
public class SparseKeyValue<T> {

	private final int key;
	private final T value;

	public SparseKeyValue(int key, T value) {
		this.key = key;
		this.value = value;
	}

	public int getKey() {
		return key;
	}

	public T getValue() {
		return value;
	}
}
