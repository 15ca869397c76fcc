/*
 * Sends the ClientNotOut command for an order straight to the server, with no confirmation dialog
 * and no argument, and notifies the end listener once the server reports success.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.model.OrderCommand;
import com.pelvalin.taxi.client.util.Callback;

public class ClientNotOutAction extends OrderCommandAction {
    public static final int ID = R.id.order_action_client_not_out;
    private final ApiFacade apiFacade;

    public ClientNotOutAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_client_not_out, OrderCommand.ClientNotOut);
        this.apiFacade = apiFacade;
    }

    @Override
    public void execute(FragmentActivity activity, int orderId, final OnEndActionListener onEnd) {
        // The command field comes from the OrderCommandAction base, and the null third argument
        // sends no extra value, unlike CoverMe and SendMessage, which pass the chosen list item.
        ApiWraps.defaultWrap(
                apiFacade.orderCommand(orderId, command, null),
                activity,
                activity.getString(R.string.executing_request)
        ).response(new Callback<ApiResponse>() {
            @Override
            public void handle(@NonNull ApiResponse apiResponse) {
                // Only a successful response reaches onEnd; a failed one returns without calling
                // it.
                if (apiResponse.isSuccess()) {
                    if (onEnd != null) {
                        onEnd.end();
                    }
                }
            }
        });
    }
}
