/*
 * Lists the services used on an order, each row showing the service name, a price field and a
 * delete button. Price edits are written straight into the item's custom price. Deleting removes
 * the item from the adapter, refreshes the list, and then notifies the optional listener.
 */
package com.pelvalin.taxi.client.controller.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.OrderServices.OrderServiceUsage;

import java.util.List;

import ru.lorvalia.common.android.DefaultTextWatcher;

public class OrderServiceUsageAdapter extends ArrayAdapter<OrderServiceUsage> {
    private final int resourceId;
    private final Context context;
    /**
     * Optional, and stays null until the setter is called. The click handler checks it before use.
     */
    private OnOrderServiceRemovedListener onOrderServiceRemovedListener;

    public OrderServiceUsageAdapter(Context context, int resourceId, List<OrderServiceUsage> serviceUsages) {
        super(context, resourceId, serviceUsages);
        this.resourceId = resourceId;
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is built on every call. This also means each price field gets exactly one
        // text watcher, whereas a recycled row would keep watchers bound to earlier items.
        View rowView = inflater.inflate(resourceId, parent, false);
        // Reads through the base adapter, so removals made with remove() are reflected in the
        // positions.
        final OrderServiceUsage serviceUsage = getItem(position);

        TextView orderServiceName = (TextView) rowView.findViewById(R.id.order_service_name);
        orderServiceName.setText(serviceUsage.getService().getName());

        EditText orderServicePrice = (EditText) rowView.findViewById(R.id.order_service_price);
        orderServicePrice.setText(String.valueOf(serviceUsage.getPrice()));
        // The field is disabled for services that are not editable, so their price can only be
        // shown.
        orderServicePrice.setEnabled(serviceUsage.getService().isEditable());
        orderServicePrice.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // For example, "150" sets a custom price of 150. Empty text or "12a" throws
                    // NumberFormatException, and the last parsed price is kept.
                    serviceUsage.setCustomPrice(Integer.parseInt(s.toString()));
                } catch (NumberFormatException e) {
                    // Ничего не делаем. Итак понятно что текст не подходит
                }
            }
        });

        ImageButton deleteOrderServiceUsage = (ImageButton) rowView.findViewById(R.id.delete_order_service_usage);
        // INVISIBLE, unlike GONE, keeps the button's space in the row for services that cannot be
        // deleted.
        deleteOrderServiceUsage.setVisibility(serviceUsage.getService().isDeletable() ? View.VISIBLE : View.INVISIBLE);
        deleteOrderServiceUsage.setOnClickListener(v -> {
            // The row's own item is captured, so the click removes that exact object whatever its
            // current position.
            remove(serviceUsage);
            notifyDataSetChanged();

            // Called after removal and refresh, so the listener sees the adapter without the item.
            if (onOrderServiceRemovedListener != null) {
                onOrderServiceRemovedListener.onOrderServiceRemoved(serviceUsage);
            }
        });

        return rowView;
    }

    /**
     * Replaces any earlier listener. Passing null turns off notification.
     */
    public void setOnOrderServiceRemovedListener(OnOrderServiceRemovedListener listener) {
        this.onOrderServiceRemovedListener = listener;
    }

    public interface OnOrderServiceRemovedListener {
        void onOrderServiceRemoved(OrderServiceUsage orderServiceUsage);
    }
}
