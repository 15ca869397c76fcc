/*
 * Binds each Order to a detailed row for the user's own orders. Each section (time and date,
 * state, addresses, comments, car classes, client name, client type, and the marker for orders
 * that are not future ones) sits in its own container and is shown only when the order has that
 * data. Because rows are recycled, every container is explicitly set to VISIBLE or GONE on each
 * call. Any exception while binding is logged, and the partly bound row is returned.
 */
package com.pelvalin.taxi.client.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.infrastructure.FormatUtil;
import com.pelvalin.taxi.client.model.CarClass;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.OrderState;
import com.pelvalin.taxi.client.util.Log;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyOrdersAdapter extends ArrayAdapter<Order> {
    private final int resourceId;
    private final Context context;
    private final List<Order> orders;

    public MyOrdersAdapter(Context context, int resourceId, List<Order> orders) {
        super(context, resourceId, orders);
        this.resourceId = resourceId;
        this.context = context;
        this.orders = orders;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        try {
            // Inflates only when there is no recycled row to reuse.
            if (rowView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(resourceId, parent, false);
            }

            Order order = orders.get(position);
            // Hides the whole time-and-date container when there is no serve date. The text views
            // inside keep stale text, but they are not seen.
            if (order.getServeDate() != null) {
                rowView.findViewById(R.id.row_time_and_date).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.order_time)).setText(FormatUtil.getOrderTimeFormatter().print(order.getServeDate()));
                ((TextView) rowView.findViewById(R.id.order_date)).setText(FormatUtil.getOrderDateFormatter().print(order.getServeDate()));
            } else {
                // Hiding the container is enough, since it covers both the time and date views.
                rowView.findViewById(R.id.row_time_and_date).setVisibility(View.GONE);
            }

            // A null state and the Free state both hide the state row. Any other state shows its
            // label.
            if (order.getOrderState() != null && order.getOrderState() != OrderState.Free) {
                rowView.findViewById(R.id.row_order_state).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.order_state)).setText(order.getOrderState().getLabel());
            } else {
                rowView.findViewById(R.id.row_order_state).setVisibility(View.GONE);
            }

            // Uses isEmpty, not the isBlank check in FreeOrdersAdapter, so a whitespace-only
            // address still shows its row here.
            if (!StringUtils.isEmpty(order.getFromAddress())) {
                rowView.findViewById(R.id.row_from_address).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.from_address)).setText(order.getFromAddress());
            } else {
                rowView.findViewById(R.id.row_from_address).setVisibility(View.GONE);
            }

            if (!StringUtils.isEmpty(order.getComment())) {
                rowView.findViewById(R.id.row_comment).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.comment)).setText(order.getComment());
            } else {
                rowView.findViewById(R.id.row_comment).setVisibility(View.GONE);
            }

            // The driver comment and the order comment above use separate rows and fields, so
            // either can show alone.
            if (!StringUtils.isEmpty(order.getDriverComment())) {
                rowView.findViewById(R.id.row_driver_comment).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.driver_comment)).setText(order.getDriverComment());
            } else {
                rowView.findViewById(R.id.row_driver_comment).setVisibility(View.GONE);
            }

            if (!StringUtils.isEmpty(order.getToAddress())) {
                rowView.findViewById(R.id.row_to_address).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.to_address)).setText(order.getToAddress());
            } else {
                rowView.findViewById(R.id.row_to_address).setVisibility(View.GONE);
            }

            // Joins full labels with a comma and a space. For example, "Econom" and "Comfort" give
            // "Econom, Comfort". An empty list gives an empty string while the row stays visible,
            // and only a null list hides it.
            if (order.getCarClasses() != null) {
                rowView.findViewById(R.id.row_order_class).setVisibility(View.VISIBLE);
                ((TextView) rowView.findViewById(R.id.order_class)).setText( StringUtils.join(Lists.transform(order.getCarClasses(), new Function<CarClass, String>() {
                    @Override
                    public String apply(CarClass carClass) {
                        return carClass.getLabel();
                    }
                }), ", "));
            } else {
                rowView.findViewById(R.id.row_order_class).setVisibility(View.GONE);
            }

            // Besides its container, the name view itself is made visible, so its own visibility
            // is reset along with the row.
            if (!StringUtils.isEmpty(order.getClientName())) {
                rowView.findViewById(R.id.row_client_name).setVisibility(View.VISIBLE);
                TextView clientNameView = (TextView) rowView.findViewById(R.id.client_name);
                clientNameView.setText(order.getClientName());
                clientNameView.setVisibility(View.VISIBLE);
            } else {
                rowView.findViewById(R.id.row_client_name).setVisibility(View.GONE);
            }

            // Three cases. A cashless order shows its client type, or a fixed fallback label when
            // the type is empty, with the cashless icon. A non-cashless order with a type shows
            // the type without an icon. Any other order hides the view.
            TextView clientTypeView = (TextView) rowView.findViewById(R.id.client_type);
            if (order.isCashless()) {
                clientTypeView.setText(StringUtils.isEmpty(order.getClientType()) ? "безналичный расчет" : order.getClientType());
                // Puts back the cashless icon, which a row recycled from a typed order has lost.
                clientTypeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cashless, 0, 0, 0);
                clientTypeView.setVisibility(View.VISIBLE);
            } else if (!StringUtils.isEmpty(order.getClientType())) {
                clientTypeView.setText(order.getClientType());
                // Clears the compound drawables, which only the cashless case shows.
                clientTypeView.setCompoundDrawables(null, null, null, null);
                clientTypeView.setVisibility(View.VISIBLE);
            } else {
                // Only the visibility is changed here. Text and drawables are left for the next
                // branch that shows the view to reset.
                clientTypeView.setVisibility(View.GONE);
            }

            TextView orderIsNowView = (TextView) rowView.findViewById(R.id.order_is_now);
            // The marker is hidden for future orders and shown for all others, matching
            // FreeOrdersAdapter.
            if (order.isFuture()) {
                orderIsNowView.setVisibility(View.GONE);
            } else {
                orderIsNowView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // The exception is logged and the row is still returned below, possibly with some
            // sections left in their recycled state.
            Log.ex(this, e);
        }

        return rowView;
    }
}
