/*
 * Base action that asks the driver to confirm a state change and then sends the new state to the
 * server. Subclasses pass only an id, an icon attribute, a confirmation text resource and the
 * target state. Nothing is sent until the dialog is confirmed, and the request then runs through
 * the default API wrapper.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.LegacyConfirmationDialogFragment;
import com.pelvalin.taxi.client.model.OrderState;

/**
 * Команда для изменения состояния заказа
 */
public class ChangeOrderStateAction extends OrderAction {
    private final OrderState newState;
    private final ApiFacade apiFacade;
    /**
     * Resource for the dialog's message body; the title is always the shared confirmation string.
     */
    private final int textResId;

    public ChangeOrderStateAction(int id, int iconAttrId, int textResId, OrderState newState, ApiFacade apiFacade) {
        super(id, iconAttrId, newState.getLabel());

        this.textResId = textResId;
        this.newState = newState;
        this.apiFacade = apiFacade;
    }

    @Override
    public void execute(final FragmentActivity activity, final int orderId, final OnEndActionListener onEnd) {
        LegacyConfirmationDialogFragment.newInstance(activity.getString(R.string.confirmation), activity.getString(textResId), dialog ->
                ApiWraps.defaultWrap(
                        apiFacade.changeOrderState(orderId, newState),
                        activity,
                        activity.getString(R.string.changing_order_state)
                ).response(apiResponse -> {
                    // onEnd runs only after a successful response, not after a failed one.
                    if (apiResponse.isSuccess()) {
                        if (onEnd != null) {
                            onEnd.end();
                        }
                    }
                }), null).show(activity.getSupportFragmentManager(), null);
    }
}
