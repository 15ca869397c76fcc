/*
 * API response that gives a server host and port alongside the common status fields.
 */
package com.pelvalin.taxi.client.api.response;

public class InitializeResponse extends ApiResponse {

    private String server;
    private int port;

    public int getPort() {
        return port;
    }

    public String getServer() {
        return server;
    }
}
