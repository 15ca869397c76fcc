/*
 * Renders an array of FontStyle values as list or spinner rows, each showing the item's title. The
 * drop-down list and the closed view share one row-building method, so both look the same.
 */
package com.pelvalin.taxi.client.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvalin.taxi.client.infrastructure.FontStyle;
import com.pelvalin.taxi.client.util.Log;

public class FontStylesAdapter extends ArrayAdapter<FontStyle> {
    private final int resourceId;
    private final Context context;
    private final FontStyle[] fontStyles;

    public FontStylesAdapter(Context context, int resourceId, FontStyle[] fontStyles) {
        super(context, resourceId, fontStyles);
        this.resourceId = resourceId;
        this.context = context;
        this.fontStyles = fontStyles;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Hands the drop-down request to getView, so drop-down rows get the same inflation and
        // error handling.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null if anything below throws, so a failed row is logged and returned as null.
        View row = null;

        try {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on every call, and convertView is never reused. The cast below
            // needs the layout's root view to be a TextView.
            View rowView = inflater.inflate(resourceId, parent, false);
            FontStyle item = fontStyles[position];
            TextView textView = (TextView) rowView;
            textView.setText(item.getTitle());
            row = rowView;
        } catch (Exception e) {
            Log.ex(this, e);
        }

        return row;
    }
}
