/*
 * Order action that, after confirmation, sets an order to the Notified state through the
 * confirm-then-change flow it inherits.
 */
package com.pelvalin.taxi.client.controller.action.order;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.model.OrderState;

public class NotifiedAction extends ChangeOrderStateAction {
    public static final int ID = R.id.order_action_notified;

    public NotifiedAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_notified, R.string.text_notified, OrderState.Notified, apiFacade);
    }
}
