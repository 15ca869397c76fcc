package com.pelvalin.taxi.client.api;

import com.pelvalin.taxi.client.api.response.ApiResponse;

/**
 * An already answered response around data the facade holds locally.
 */
public class DataResponse<T> extends ApiResponse {

    private final T data;

    public DataResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * The data stays null until the first state arrives, so a response without data does not count
     * as a success.
     */
    @Override
    public boolean isSuccess() {
        return super.isSuccess() && data != null;
    }
}
