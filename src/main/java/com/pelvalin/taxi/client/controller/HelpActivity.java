/*
 * Shows the static help layout and adds no behaviour of its own to the base activity.
 */
package com.pelvalin.taxi.client.controller;

import android.os.Bundle;

import com.pelvalin.taxi.client.R;

public class HelpActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
    }
}
