/*
 * Maps each dispatcher and order event to a SoundIndication that points at a raw resource packaged
 * with the app. Each getter builds a new SoundIndication through getRawResourceUri on every call,
 * and nothing is cached. Nothing is loaded until a player opens the URI.
 */
package com.pelvalin.taxi.client.infrastructure.sound;

import android.content.Context;
import android.net.Uri;

public class DefaultSoundFactory implements SoundFactory {

    /**
     * Used only for its package name.
     */
    private Context context;

    public DefaultSoundFactory(Context context){
        this.context = context;
    }

    private Uri getRawResourceUri(String rawResourceName){
        return Uri.parse(
                "android.resource://" + context.getPackageName() + "/raw/" + rawResourceName);
    }

    @Override
    public SoundIndication getDispatcherMessageSound() {
        return new SoundIndication(getRawResourceUri("dispatcher_message"));
    }

    @Override
    public SoundIndication getDispatcherQuestionSound() {
        return new SoundIndication(getRawResourceUri("dispatcher_question"));
    }

    @Override
    public SoundIndication getFreeOrderDeletedSound() {
        return new SoundIndication(getRawResourceUri("order_deleted"));
    }

    @Override
    public SoundIndication getMyOrderDeletedSound() {
        return new SoundIndication(getRawResourceUri("my_order_deleted"));
    }

    @Override
    public SoundIndication getNewCloseOrderSound() {
        return new SoundIndication(getRawResourceUri("new_close_order"));
    }

    @Override
    public SoundIndication getNewOrderSound() {
        return new SoundIndication(getRawResourceUri("new_order"));
    }

    @Override
    public SoundIndication getOrderEditedSound() {
        return new SoundIndication(getRawResourceUri("order_edited"));
    }

    @Override
    public SoundIndication getOrderStateArrivingSound() {
        return new SoundIndication(getRawResourceUri("arriving"));
    }

    @Override
    public SoundIndication getOrderStateAtAddressSound() {
        return new SoundIndication(getRawResourceUri("at_address"));
    }

    @Override
    public SoundIndication getOrderStateInTransitSound() {
        return new SoundIndication(getRawResourceUri("in_transit"));
    }

    @Override
    public SoundIndication getOrderStateNotifiedSound() {
        return new SoundIndication(getRawResourceUri("notified"));
    }
}
