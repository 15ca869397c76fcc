/*
 * Lists dispatcher messages and fetches them again each time the fragment resumes. The request
 * goes through ApiWraps.defaultWrap with the host activity. A successful response replaces the
 * list adapter with a new MessagesAdapter over the returned messages.
 */
package com.pelvalin.taxi.client.controller;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvalin.taxi.client.Application;
import com.pelvalin.taxi.client.R;
import com.pelvalin.taxi.client.api.response.DispatcherMessagesResponse;
import com.pelvalin.taxi.client.controller.adapter.MessagesAdapter;
import com.pelvalin.taxi.client.controller.interaction.ApiWraps;
import com.pelvalin.taxi.client.util.Callback;

public class MessagesFragment extends ListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.messages, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ApiWraps.defaultWrap(Application.getInstance().getApiFacade().getDispatcherMessages(), getActivity(), null).response(new Callback<DispatcherMessagesResponse>() {
            @Override
            public void handle(@NonNull DispatcherMessagesResponse response) {
                // The response may arrive after the user has left, so it is applied only while
                // resumed; a failed response leaves the current list unchanged.
                if (response.isSuccess() && MessagesFragment.this.isResumed()) {
                    MessagesFragment.this.setListAdapter(new MessagesAdapter(MessagesFragment.this.getActivity(), R.layout.messages_row, response.getMessages()));
                }
            }
        });
    }
}
