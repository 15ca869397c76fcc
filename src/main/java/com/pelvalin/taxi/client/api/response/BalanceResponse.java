/*
 * API response that adds one info string to the common status fields.
 */
package com.pelvalin.taxi.client.api.response;

public class BalanceResponse extends ApiResponse {

    private String info;

    public String getInfo() {
        return info;
    }
}
