/*
 * Runs a Runner.Runnable's work on a thread pool through AsyncTask and delivers its result or
 * thrown exception to the same Runnable's handleResult on the main thread. doInBackground wraps
 * the value and any exception in an AsyncTaskResult. onPostExecute logs the exception before
 * passing both values on.
 */
package ru.lorvalia.common.android;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.lorvalia.common.util.Runner;

/**
 * Публикация метода run интерфейса Runner в независимый поток. На базе class AsyncTask.
 */
public class AsyncTaskRunner implements Runner {
    private static final String TAG = AsyncTaskRunner.class.getSimpleName();
    /**
     * A cached pool is used instead of AsyncTask's default serial executor, so several runs can
     * proceed at once; each runner instance has its own pool.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    @Override
    public <T> void run(final Runnable<T> runnable) {
        new AsyncTask<Void, Void, AsyncTaskResult<T>>() {
            @Override
            protected AsyncTaskResult<T> doInBackground(Void... params) {
                T result = null;
                Exception exception = null;
                // Only Exception is caught; when run throws, the result stays null and
                // handleResult gets (null, exception).
                try {
                    result = runnable.run();
                } catch (Exception e) {
                    exception = e;
                }
                return new AsyncTaskResult<T>(result, exception);
            }

            @Override
            protected void onPostExecute(AsyncTaskResult<T> result) {
                if (result != null && result.getException() != null) {
                    Log.e(TAG, "Exception: " + result.getException().toString());
                }
                if (result != null) {
                    runnable.handleResult(result.getResult(), result.getException());
                } else {
                    runnable.handleResult(null, null);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Carries the value and the exception together from the worker thread to onPostExecute, since
     * AsyncTask passes a single result object.
     */
    private static class AsyncTaskResult<T> {
        private T result;
        private Exception exception;

        public AsyncTaskResult(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }

        public T getResult() {
            return result;
        }
    }
}
