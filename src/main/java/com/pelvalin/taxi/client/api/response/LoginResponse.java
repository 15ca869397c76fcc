/*
 * API response that returns a token string from a login call.
 */
package com.pelvalin.taxi.client.api.response;

public class LoginResponse extends ApiResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
