/*
 * Runnable that calls MyLocationOverlay.a on the overlay, creates a CellWifiListener if none is
 * set yet, and then posts message 1 to start the no-fix loop.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayStartTask implements Runnable {
    final MyLocationOverlay overlay;

    public OverlayStartTask(MyLocationOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        MyLocationOverlay.a(overlay);
        if(MyLocationOverlay.getCellWifiListener(overlay)==null){
            MyLocationOverlay.setCellWifiListener(overlay, new CellWifiListener(overlay.getContext(),true));
        }
        overlay.getHandler().sendEmptyMessage(1);
    }
}
