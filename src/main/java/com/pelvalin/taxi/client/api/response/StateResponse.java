/*
 * Snapshot of the driver's state from the server, including orders, dispatcher messages and
 * questions, and flags. The three list getters never return null. The time and radius list getters
 * return what was stored, possibly null.
 */
package com.pelvalin.taxi.client.api.response;

import com.pelvalin.taxi.client.model.DispatcherMessage;
import com.pelvalin.taxi.client.model.DispatcherQuestion;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Order;

import java.util.ArrayList;
import java.util.List;

public class StateResponse extends ApiResponse {

    private DriverState driverState;
    private List<Order> orders;
    private List<DispatcherMessage> messages;
    private List<DispatcherQuestion> questions;
    private boolean forceSignIn;
    private boolean canEditServices;
    private List<String> yandexTimes;
    private int yandexTime;
    private List<String> yandexRadiuses;
    private int yandexRadius;

    /**
     * Plain getter for a flag set by the server; nothing shown here sets it.
     */
    public boolean canEditServices() {
        return canEditServices;
    }

    public DriverState getDriverState() {
        return driverState;
    }

    /**
     * When no list was stored, this returns a new empty ArrayList each time, so items added to it
     * are not kept in the response.
     */
    public List<DispatcherMessage> getMessages() {
        return messages != null ? messages : new ArrayList<DispatcherMessage>();
    }

    public List<Order> getOrders() {
        return orders != null ? orders : new ArrayList<Order>();
    }

    public List<DispatcherQuestion> getQuestions() {
        return questions != null ? questions : new ArrayList<DispatcherQuestion>();
    }

    public int getYandexRadius() {
        return yandexRadius;
    }

    /**
     * May return null, unlike the order, message and question getters.
     */
    public List<String> getYandexRadiuses() {
        return yandexRadiuses;
    }

    public int getYandexTime() {
        return yandexTime;
    }

    public List<String> getYandexTimes() {
        return yandexTimes;
    }

    /**
     * Reads the field directly, yet agrees with getQuestions().isEmpty(), because a null list
     * there comes back as an empty list.
     */
    public boolean hasUnansweredQuestions() {
        return questions != null && !questions.isEmpty();
    }

    public boolean hasUnreadMessages() {
        return messages != null && !messages.isEmpty();
    }

    public boolean isForceSignIn() {
        return forceSignIn;
    }
}
