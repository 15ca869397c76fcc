package com.pelvalin.taxi.client.map;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

// перехват нажатий на оверлейные объекты

public class TapOverlay extends Overlay {

    private TapOverlayListener tapOverlayListener;

    public TapOverlay(MapController controller){
        super(controller);
    }

    /**
     * Always 0, so this overlay imposes no ordering among overlays.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

    public TapOverlayListener getTapOverlayListener() {
        return tapOverlayListener;
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {

        OverlayItem overlayItem = findItemAt(x, y);
        // The listener is called only when findItemAt(x, y) returns an item and a listener is set.
        if (overlayItem != null && tapOverlayListener != null){
            tapOverlayListener.onTap(overlayItem);
        }

        // The base handling still runs and its result is returned.
        return super.onSingleTapUp(x, y);
    }

    public void setTapOverlayListener(TapOverlayListener tapOverlayListener) {
        this.tapOverlayListener = tapOverlayListener;
    }
}
