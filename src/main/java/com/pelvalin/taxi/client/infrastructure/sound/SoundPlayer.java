/*
 * Plays one sound; SimpleSoundPlayQueue implements it by enqueueing.
 */
package com.pelvalin.taxi.client.infrastructure.sound;

public interface SoundPlayer {
    void play(SoundIndication soundIndication);
}
