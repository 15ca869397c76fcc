/*
 * Read-only holder for a dispatcher question: an id, a title, message text, a timeout in seconds
 * and a list of DispatcherQuestionAnswer choices, each carrying its own id and text.
 */
package com.pelvalin.taxi.client.model;

import java.util.List;

public class DispatcherQuestion {

    private List<DispatcherQuestionAnswer> answers;
    private int id;
    private String message;
    private int timeoutInSeconds;
    private String title;

    public List<DispatcherQuestionAnswer> getAnswers() {
        return answers;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public String getTitle() {
        return title;
    }
}
