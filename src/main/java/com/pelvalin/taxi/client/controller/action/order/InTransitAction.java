/*
 * Order action that, after confirmation, moves an order into the InTransit state using the
 * confirm-then-change flow of its base class.
 */
package com.pelvalin.taxi.client.controller.action.order;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.model.OrderState;

public class InTransitAction extends ChangeOrderStateAction {
    public static final int ID = R.id.order_action_in_transit;

    public InTransitAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_in_transit, R.string.text_in_transit, OrderState.InTransit, apiFacade);
    }
}
