/*
 * Lets the driver type a message about one order and send it as a SendMessage order command. The
 * order id comes from the intent extra. Done sends the text through ApiWraps.defaultWrap with a
 * progress caption and closes the screen only when the response reports success. Cancel closes the
 * screen without sending.
 */
package com.pelvalin.taxi.client.controller;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.response.ApiResponse;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.model.OrderCommand;
import com.pelvalin.taxi.client.util.Callback;

public class SendMessageActivity extends BaseFragmentActivity {
    private int orderId;
    private TextView messageBodyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // With no intent or no extra, orderId stays 0.
            orderId = getIntent().getIntExtra("com.pelvalin.taxi.extra.ORDER", 0);
        }

        setContentView(R.layout.send_message);

        messageBodyView = (TextView) findViewById(R.id.message_body);

        setTitle("Сообщение");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                onMenuDone();
                break;
            case R.id.menu_cancel:
                finish();
                break;
            default:
                // Returning false leaves any other menu item to the default handling.
                return false;
        }
        return true;
    }

    private void onMenuDone() {
        // The text is read when Done is tapped and sent exactly as typed, including when it is
        // empty.
        ApiWraps.defaultWrap(Application.getInstance().getApiFacade()
                        .orderCommand(orderId, OrderCommand.SendMessage, messageBodyView.getText().toString()),
                this, getString(R.string.sending_message))
                .response(new Callback<ApiResponse>() {
                    @Override
                    public void handle(@NonNull ApiResponse apiResponse) {
                        // On failure the activity stays open with the typed text kept, so the
                        // message can be sent again.
                        if (apiResponse.isSuccess()) {
                            SendMessageActivity.this.finish();
                        }
                    }
                });
    }
}
