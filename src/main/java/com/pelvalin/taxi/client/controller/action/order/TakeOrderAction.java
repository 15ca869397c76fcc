/*
 * Claims a free order for the driver by calling takeOrder through the default API wrapper with a
 * progress message, and calls the end listener only when the response reports success.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;

public class TakeOrderAction extends OrderAction {
    public static final int ID = R.id.order_action_take_order;

    private final ApiFacade apiFacade;

    public TakeOrderAction(ApiFacade apiFacade) {
        // The label is a fixed string here, unlike the other actions, which take theirs from a
        // state or command label.
        super(ID, R.attr.icon_take_order, "Взять");
        this.apiFacade = apiFacade;
    }

    @Override
    public void execute(final FragmentActivity activity, final int orderId, final OnEndActionListener onEnd) {
        ApiWraps.defaultWrap(
                apiFacade.takeOrder(orderId),
                activity,
                activity.getString(R.string.taking_order)
        ).response(apiResponse -> {
            if (apiResponse.isSuccess()) {
                if (onEnd != null) {
                    onEnd.end();
                }
            }
        });
    }
}
