/*
 * Immutable holder of the URI that a sound player opens as its data source.
 */
package com.pelvalin.taxi.client.infrastructure.sound;

import android.net.Uri;

public class SoundIndication {

    private final Uri uri;

    public SoundIndication(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
