/*
 * Edits three user preferences: the side map switch, the font style and the widget switch.
 * onCreate loads the current values into the controls. Only the Done item saves them: it writes
 * the preferences, updates the widget, restarts the main screen in a cleared task and closes this
 * one. Leaving any other way discards the changes.
 */
package com.pelvalin.taxi.client.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.controller.adapter.FontStylesAdapter;
import com.pelvalin.taxi.client.infrastructure.FontStyle;

public class PreferencesActivity extends BaseFragmentActivity {
    private SwitchCompat sideMapEnabled;
    private Spinner fontStylesView;
    private SwitchCompat widgetEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);

        sideMapEnabled = (SwitchCompat) findViewById(R.id.side_map_enabled);
        sideMapEnabled.setChecked(getPreferences().getSideMapEnabled());

        fontStylesView = (Spinner) findViewById(R.id.font_styles);
        FontStylesAdapter adapter = new FontStylesAdapter(this, R.layout.font_styles_row, FontStyle.values());
        fontStylesView.setAdapter(adapter);
        // The ordinal works as the spinner position because the adapter was given
        // FontStyle.values() in declaration order.
        fontStylesView.setSelection(getPreferences().getFontStyle().ordinal());

        widgetEnabled = (SwitchCompat) findViewById(R.id.widget_enabled);
        widgetEnabled.setChecked(getPreferences().getWidgetEnabled());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preferences, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            // Saving comes before the restart, so the restarted main screen reads the new values.
            onMenuDone();
            restartMain();

            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMenuDone() {
        // Looks up the same spinner view that onCreate already stored.
        fontStylesView = (Spinner) findViewById(R.id.font_styles);
        getPreferences().setFontStyle((FontStyle) fontStylesView.getSelectedItem());
        getPreferences().setSideMapEnabled(sideMapEnabled.isChecked());
        getPreferences().setWidgetEnabled(widgetEnabled.isChecked());
        Application.getInstance().updateWidget();
    }

    private void restartMain() {
        Intent intent = new Intent(getApplicationContext(), MainTabViewActivity.class);
        // NEW_TASK combined with CLEAR_TASK discards the existing task, so the main screen is
        // created again rather than reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getApplicationContext().startActivity(intent);
    }
}
