/*
 * Shows the map_activity layout as its only content, adding no behaviour beyond the base activity.
 */
package com.pelvalin.taxi.client.controller;

import android.os.Bundle;

import com.pelvalin.taxi.client.R;

public class OrderMapActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
    }
}
