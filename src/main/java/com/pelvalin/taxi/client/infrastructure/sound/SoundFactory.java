/*
 * Supplies the SoundIndication to play for each dispatcher, order-list and order-state event;
 * DefaultSoundFactory resolves each one to a packaged raw resource.
 */
package com.pelvalin.taxi.client.infrastructure.sound;

public interface SoundFactory {

    SoundIndication getDispatcherMessageSound();

    SoundIndication getDispatcherQuestionSound();

    SoundIndication getFreeOrderDeletedSound();

    SoundIndication getMyOrderDeletedSound();

    SoundIndication getNewCloseOrderSound();

    SoundIndication getNewOrderSound();

    SoundIndication getOrderEditedSound();

    SoundIndication getOrderStateArrivingSound();

    SoundIndication getOrderStateAtAddressSound();

    SoundIndication getOrderStateInTransitSound();

    SoundIndication getOrderStateNotifiedSound();
}
