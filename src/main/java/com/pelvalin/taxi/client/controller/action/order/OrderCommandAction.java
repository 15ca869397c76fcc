/*
 * Base for actions that send an OrderCommand; the command's label becomes the action label, and
 * the command stays available to subclasses.
 */
package com.pelvalin.taxi.client.controller.action.order;

import com.pelvalin.taxi.client.model.OrderCommand;

/**
 * Класс для обертки команды с заказом
 */
public abstract class OrderCommandAction extends OrderAction {
    protected final OrderCommand command;

    public OrderCommandAction(int id, int iconAttrId, OrderCommand command) {
        super(id, iconAttrId, command.getLabel());

        this.command = command;
    }
}
