/*
 * Binds each Order to a compact row for the free-orders list, showing car class initials, serve
 * time and short date, pickup address, driver comment, a cashless marker, and a marker for orders
 * that are not future ones. Rows handed back as convertView are reused. For that reason, each call
 * sets or hides every field, so values from the order the row last showed do not carry over.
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
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FreeOrdersAdapter extends ArrayAdapter<Order> {
    private final int resourceId;
    private final Context context;
    private final List<Order> orders;

    public FreeOrdersAdapter(Context context, int resourceId, List<Order> orders) {
        super(context, resourceId, orders);
        this.resourceId = resourceId;
        this.context = context;
        this.orders = orders;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater;
        View rowView = convertView;

        // Inflates only when no recycled row is offered. Passing parent with attach set to false
        // gives the row layout params without adding it to the parent.
        if (rowView == null) {
            inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(resourceId, parent, false);
        }

        // Reads from the list given to the constructor, not through getItem.
        final Order order = orders.get(position);

        // Each car class is cut to the first character of its label and the results are joined by
        // commas without spaces. For example, labels "Econom" and "Comfort" give "E,C". Each label
        // needs at least one character for substring(0, 1).
        if (order.getCarClasses() != null) {
            TextView orderClassView = (TextView) rowView.findViewById(R.id.order_class);
            orderClassView.setText(StringUtils.join(Lists.transform(order.getCarClasses(), new Function<CarClass, String>() {
                @Override
                public String apply(CarClass carClass) {
                    return carClass.getLabel().substring(0, 1);
                }
            }), ','));
        } else {
            ((TextView) rowView.findViewById(R.id.order_class)).setText(null);
        }

        // Time and date are set or cleared together from the same serve date, so a recycled row
        // never shows a time from one order beside a date from another.
        if (order.getServeDate() != null) {
            ((TextView)rowView.findViewById(R.id.order_time)).setText(FormatUtil.getOrderTimeFormatter().print(order.getServeDate()));
            ((TextView)rowView.findViewById(R.id.order_date)).setText(FormatUtil.getOrderDateShortFormatter().print(order.getServeDate()));
        } else {
            ((TextView)rowView.findViewById(R.id.order_time)).setText(null);
            ((TextView)rowView.findViewById(R.id.order_date)).setText(null);
        }

        TextView fromAddressView = (TextView) rowView.findViewById(R.id.from_address);
        // Blank covers null, empty and whitespace-only. In those cases the view is hidden instead
        // of showing an empty line, and the visible branch restores it for reused rows.
        if (StringUtils.isBlank(order.getFromAddress())) {
            fromAddressView.setVisibility(View.GONE);
        } else {
            fromAddressView.setText(order.getFromAddress());
            fromAddressView.setVisibility(View.VISIBLE);
        }

        TextView driverCommentView = (TextView) rowView.findViewById(R.id.driver_comment);
        if (StringUtils.isBlank(order.getDriverComment())) {
            driverCommentView.setVisibility(View.GONE);
        } else {
            driverCommentView.setText(order.getDriverComment());
            driverCommentView.setVisibility(View.VISIBLE);
        }

        // The cashless marker is toggled in both directions, because a recycled row may still show
        // it from a previous cashless order.
        if (order.isCashless()) {
            rowView.findViewById(R.id.is_cashless).setVisibility(View.VISIBLE);
        } else {
            rowView.findViewById(R.id.is_cashless).setVisibility(View.GONE);
        }

        // The marker shows only for orders that are not future ones.
        rowView.findViewById(R.id.order_is_now).setVisibility(order.isFuture() ? View.GONE : View.VISIBLE);

        return rowView;
    }
}
