/*
 * Lets the driver send a message about an order. execute shows a list of preset phrases, and
 * picking a phrase sends it as the SendMessage command argument, while the last entry opens
 * SendMessageActivity for the order instead. Unlike the other command actions, this one never
 * calls the end listener.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.controller.SendMessageActivity;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.SelectionListDialogFragment;
import com.pelvalin.taxi.client.model.OrderCommand;

public class SendMessageAction extends OrderCommandAction {
    public static final int ID = R.id.order_action_send_message;

    private final ApiFacade apiFacade;

    public SendMessageAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_send_message, OrderCommand.SendMessage);

        this.apiFacade = apiFacade;
    }

    @Override
    public void execute(final FragmentActivity activity, final int orderId, final OnEndActionListener onEnd) {
        // Order matters here: the last entry must stay the free-form option, since onSelect treats
        // the final position specially, and every other entry is sent exactly as shown.
        final String[] items = new String[] {
                "Соединить с клиентом",
                "Запрос телефона клиента",
                "Поменять на ближайший",
                "Клиент со скидкой 10%",
                "Поломка",
                "Авария",
                "Отмена заказа",
                "Другое"
        };

        SelectionListDialogFragment.newInstance(
                "Сообщение",
                null,
                items,
                new SelectionListDialogFragment.OnSelectionListener() {
                    @Override
                    public void onSelect(int position, DialogFragment dialog) {
                        // The last item opens a screen for a free-form message
                        if (position == items.length - 1) {
                            Intent intent = new Intent(activity, SendMessageActivity.class);
                            // The order id travels as an int extra under this key.
                            intent.putExtra("com.pelvalin.taxi.extra.ORDER", orderId);
                            activity.startActivity(intent);
                        } else {
                            // No response callback is attached, so the result of sending is not
                            // reported back to this action.
                            ApiWraps.defaultWrap(
                                    apiFacade.orderCommand(orderId, command, items[position]),
                                    dialog.getActivity(),
                                    activity.getString(R.string.sending_message)
                            );
                        }
                    }
                },
                0,
                null
        ).show(activity.getSupportFragmentManager(), null);
    }
}
