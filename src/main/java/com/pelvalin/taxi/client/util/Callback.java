package com.pelvalin.taxi.client.util;

import android.support.annotation.NonNull;

/**
 * Receives one item that is never null; the single abstract method allows lambdas.
 */
public interface Callback<T> {
    /**
     * @param item The object.
     */
    public void handle(@NonNull T item);
}
