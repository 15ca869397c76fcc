/*
 * Carries the result of an API call to its callers. The calling side pushes data with
 * receiveResponse and reportProgress, and callers register handlers with response and progress,
 * both of which return this for chaining. A response that arrives before any handler exists is
 * stored, given to the next handler registered, and then cleared.
 */
package com.pelvalin.taxi.client.api;

import android.support.annotation.NonNull;

import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.util.Callback;
import com.pelvalin.taxi.client.util.ProgressCallback;

import java.util.ArrayList;
import java.util.List;

public class Promise<T extends ApiResponse> {

    private final List<Callback<T>> responseCallbacks = new ArrayList<>();
    private final List<ProgressCallback> progressCallbacks = new ArrayList<>();
    private T apiResponse;

    public Promise<T> progress(@NonNull ProgressCallback progressCallback) {
        progressCallbacks.add(progressCallback);
        return this;
    }

    /**
     * Handlers already registered run first. The response is then stored in any case, so the next
     * handler added through response() also gets it once.
     */
    protected void receiveResponse(T apiResponse) {
        for (Callback<T> callback: responseCallbacks) {
            callback.handle(apiResponse);
        }
        this.apiResponse = apiResponse;
    }

    /**
     * Every progress callback receives the progress and the total. The result is false if any of
     * them reports cancellation; for example, with two callbacks where only the second is
     * cancelled, it returns false.
     */
    protected boolean reportProgress(long progress, long total) {
        boolean cancelled = false;
        for (ProgressCallback callback: progressCallbacks) {
            callback.reportProgress(progress);
            callback.setTotal(total);
            if (!cancelled) {
                cancelled = callback.isCancelled();
            }
        }
        return !cancelled;
    }

    /**
     * A stored response is delivered at once and cleared, so only the first handler registered
     * after its arrival gets it; otherwise the handler waits for receiveResponse.
     */
    public Promise<T> response(@NonNull Callback<T> callback) {
        if (apiResponse != null) {
            callback.handle(apiResponse);
            apiResponse = null;
        } else {
            responseCallbacks.add(callback);
        }
        return this;
    }
}
