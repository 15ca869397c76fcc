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
        // A CellWifiListener is created only when none is present, so repeated runs keep the
        // existing one.
        if(MyLocationOverlay.b(overlay)==null){
            MyLocationOverlay.a(overlay, new CellWifiListener(MyLocationOverlay.c(overlay),true));
        }
        MyLocationOverlay.d(overlay).sendEmptyMessage(1);
    }
}
