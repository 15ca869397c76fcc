/*
 * Read-only holder for a dispatcher message: an integer id, its text and a Joda DateTime send
 * time, exposed only through getters.
 */
package com.pelvalin.taxi.client.model;

import org.joda.time.DateTime;

public class DispatcherMessage {

    private int id;
    private String message;
    private DateTime sendTime;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public DateTime getSendTime() {
        return sendTime;
    }
}
