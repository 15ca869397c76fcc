/*
 * Sends the CoverMe command with a number of minutes the driver picks. execute shows a selection
 * list of fixed minute values, and choosing one sends the command with that value as its argument
 * through the default API wrapper. The end listener runs only after a successful response.
 */
package com.pelvalin.taxi.client.controller.action.order;

import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.controller.interaction.SelectionListDialogFragment;
import com.pelvalin.taxi.client.model.OrderCommand;
import com.pelvalin.taxi.client.util.Callback;

public class CoverMeAction extends OrderCommandAction {
    public static final int ID = R.id.order_action_cover_me;
    private final ApiFacade apiFacade;

    public CoverMeAction(ApiFacade apiFacade) {
        super(ID, R.attr.icon_cover_me, OrderCommand.CoverMe);
        this.apiFacade = apiFacade;
    }

    @Override
    public void execute(final FragmentActivity activity, final int orderId, final OnEndActionListener onEnd) {
        // Values are sent as the command argument exactly as shown, so position 2 sends the string
        // "20".
        final String items[] = new String[] {"10", "15", "20", "25", "30"};

        SelectionListDialogFragment.newInstance(
                "Количество минут",
                null,
                items,
                new SelectionListDialogFragment.OnSelectionListener() {
                    @Override
                    public void onSelect(int position, DialogFragment dialog) {
                        // The wrapper is bound to the dialog's activity, while the progress text
                        // is read from the activity captured when execute ran.
                        ApiWraps.defaultWrap(
                                apiFacade.orderCommand(orderId, CoverMeAction.this.command, items[position]),
                                dialog.getActivity(),
                                activity.getString(R.string.executing_request)
                        ).response(new Callback<ApiResponse>() {
                            @Override
                            public void handle(@NonNull ApiResponse apiResponse) {
                                // Only a successful command reaches onEnd; a failed one leaves the
                                // listener uncalled.
                                if (apiResponse.isSuccess()) {
                                    if (onEnd != null) {
                                        onEnd.end();
                                    }
                                }
                            }
                        });
                    }
                },
                0,
                null
        ).show(activity.getSupportFragmentManager(), null);
    }
}
