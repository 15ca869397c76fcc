/*
 * One selectable answer to a DispatcherQuestion: an integer id and its text.
 */
package com.pelvalin.taxi.client.model;

public class DispatcherQuestionAnswer {

    private int id;
    private String message;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
