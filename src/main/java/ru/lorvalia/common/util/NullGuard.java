/*
 * Runs a function or callback on the wrapped value only when that value is non-null; otherwise the
 * result is null.
 */
package ru.lorvalia.common.util;

public class NullGuard<T> {

	private final T value;

	public NullGuard(T value) {
		this.value = value;
	}

	public <S> S run(Function1<T, S> function) {
		S result = null;
		if (value != null) {
			result = function.apply(value);
		}
		return result;
	}

	/**
	 * Wraps the callback as a Function1 that returns null, so the single null check above is
	 * reused.
	 */
	public void run(Callable<T> callable) {
		run(input -> {
			callable.apply(input);
			return null;
		});
	}

}
