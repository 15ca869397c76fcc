/*
 * Callback that receives the overlay item found under a single tap.
 */
package com.pelvalin.taxi.client.map;

import ru.yandex.yandexmapkit.overlay.OverlayItem;

public interface TapOverlayListener {
    void onTap(OverlayItem overlayItem);
}
