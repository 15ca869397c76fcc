package com.pelvalin.taxi.client.controller.action.order;

import android.support.v4.app.FragmentActivity;

/**
 * Действие с заказом: кнопка или пункт меню с идентификатором, значком из темы и подписью.
 */
public abstract class OrderAction {
    private final int id;
    private final int iconAttrId;
    private final String title;

    protected OrderAction(int id, int iconAttrId, String title) {
        this.id = id;
        this.iconAttrId = iconAttrId;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    /**
     * The theme attribute that holds the icon, not a drawable id.
     */
    public int getIcon() {
        return iconAttrId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Runs the action without a completion callback.
     */
    public void execute(FragmentActivity activity, int orderId) {
        execute(activity, orderId, null);
    }

    /**
     * onEnd may be null.
     */
    public abstract void execute(FragmentActivity activity, int orderId, OnEndActionListener onEnd);
}
