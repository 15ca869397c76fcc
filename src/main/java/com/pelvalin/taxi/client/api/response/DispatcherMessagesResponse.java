/*
 * API response that carries a list of dispatcher messages along with the common status fields.
 */
package com.pelvalin.taxi.client.api.response;

import com.pelvalin.taxi.client.model.DispatcherMessage;

import java.util.List;

public class DispatcherMessagesResponse extends ApiResponse {

    private List<DispatcherMessage> messages;

    /**
     * May return null if no list was set, unlike the null-safe getters in StateResponse.
     */
    public List<DispatcherMessage> getMessages() {
        return messages;
    }
}
