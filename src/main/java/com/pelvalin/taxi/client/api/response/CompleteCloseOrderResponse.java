/*
 * API response that adds public discountMargin and total fields.
 */
package com.pelvalin.taxi.client.api.response;

public class CompleteCloseOrderResponse extends ApiResponse {
    public String discountMargin;
    public int total;
}
