/*
 * Queue of sounds played in order; start and stop control playback.
 */
package com.pelvalin.taxi.client.infrastructure.sound;

public interface SoundPlayQueue {
    void add(SoundIndication soundIndication);
    void clear();
    void start();
    void stop();
}
