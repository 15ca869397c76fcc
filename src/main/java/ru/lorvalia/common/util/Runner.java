/*
 * Declares an executor for Runnable work, whose result or exception is passed to handleResult.
 */
package ru.lorvalia.common.util;

public interface Runner {

	<T> void run(Runnable<T> runnable);

	interface Runnable<T> {

		T run() throws Exception;

		void handleResult(T result, Exception exception);
	}
}
