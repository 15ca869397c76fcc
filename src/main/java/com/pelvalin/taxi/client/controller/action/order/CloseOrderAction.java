/*
 * Starts closing an order: it asks the server to prepare the close, stores the returned selected
 * and unselected services in the shared OrderServices holder, then opens CloseOrderActivity. The
 * intent carries no extras, so the holder is the only data this method hands over, and it is
 * filled before the screen starts. onEnd runs only on success.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.controller.CloseOrderActivity;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.model.OrderState;
import com.google.common.collect.Lists;

import java.util.List;

public class CloseOrderAction extends OrderAction {
    public static final int ID = R.id.order_action_order_done;

    private final OrderServices orderServices;

    public CloseOrderAction(OrderServices orderServices) {
        super(ID, R.attr.icon_done, OrderState.Done.getLabel());

        this.orderServices = orderServices;
    }

    @Override
    public void execute(final FragmentActivity activity, final int orderId, final OnEndActionListener onEnd) {
        // The API facade is taken from the Application singleton here rather than injected, unlike
        // the services holder.
        ApiWraps.defaultWrap(
                Application.getInstance().getApiFacade().prepareCloseOrder(orderId),
                activity,
                R.string.loading_services
        ).response(apiResponse -> {
            if (apiResponse.isSuccess()) {
                // Lists.transform returns a lazy view, so each OrderService is built when an
                // element is read and rebuilt on every later read, not copied once here.
                List<OrderServices.OrderService> selectedServices = Lists.transform(
                        apiResponse.getSelectedServices(),
                        s -> new OrderServices.OrderService(
                                s.getCode(),
                                s.getName(),
                                s.getPrice(),
                                s.isEditable(),
                                s.isDeletable()
                        )
                );

                // Same field-by-field mapping for the services the server lists as not selected.
                List<OrderServices.OrderService> notSelectedServices = Lists.transform(
                        apiResponse.getNotSelectedServices(),
                        s -> new OrderServices.OrderService(
                                s.getCode(),
                                s.getName(),
                                s.getPrice(),
                                s.isEditable(),
                                s.isDeletable()
                        )
                );

                orderServices.setByDispatcher(selectedServices, notSelectedServices);

                Intent intent = new Intent(activity, CloseOrderActivity.class);
                activity.startActivity(intent);

                // Called after startActivity, so the caller's end handling follows the launch.
                if (onEnd != null) {
                    onEnd.end();
                }
            }
        });
    }
}
