/*
 * Shows dispatcher messages as list rows, each with its send time formatted by the shared order
 * date-time formatter and its message text. Recycled rows are reused when offered. Any exception
 * while binding is logged, and the row is returned as it stands, possibly still showing older
 * content, or null if inflation itself failed.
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
import com.pelvalin.taxi.client.model.DispatcherMessage;
import com.pelvalin.taxi.client.util.Log;

import java.util.List;

public class MessagesAdapter extends ArrayAdapter<DispatcherMessage> {
    private final int resourceId;
    private final Context context;
    private final List<DispatcherMessage> messages;

    public MessagesAdapter(Context context, int resourceId, List<DispatcherMessage> messages) {
        super(context, resourceId, messages);
        this.resourceId = resourceId;
        this.context = context;
        this.messages = messages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        try {
            // Inflation happens only for a new row. Reused rows are simply overwritten below.
            if (rowView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(resourceId, parent, false);
            }

            // Both fields are always written, so a recycled row never keeps an earlier message's
            // text or time.
            DispatcherMessage message = messages.get(position);
            ((TextView)rowView.findViewById(R.id.send_date)).setText(FormatUtil.getOrderDateTimeFormatter().print(message.getSendTime()));
            ((TextView)rowView.findViewById(R.id.message_text)).setText(message.getMessage());
        } catch (Exception e) {
            Log.ex(this, e);
        }

        return rowView;
    }
}
