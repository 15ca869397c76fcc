/*
 * Order action that, after the driver confirms a dialog, moves an order into the AtAddress state
 * through the shared state-change flow.
 */
package com.pelvalin.taxi.client.controller.action.order;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.model.OrderState;

public class AtAddressAction extends ChangeOrderStateAction {
    public static final int ID = R.id.order_action_at_address;

    public AtAddressAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_at_address, R.string.text_at_address, OrderState.AtAddress, apiFacade);
    }
}
