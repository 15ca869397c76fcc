/*
 * Dispatches the integer codes posted by the location classes to MyLocationOverlay actions. Code 1
 * runs the no-fix job and reschedules itself every 10 s; 2 runs the fix-lost job; 5 and 6 update
 * the location, passing true only for 6, then repaint; 7 only repaints; 0 shows the bundle's "msg"
 * string as a toast. Any exception from these actions is swallowed, so one failure doesn't stop
 * later messages.
 */
package ru.yandex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public final class OverlayHandler extends Handler {
    private final MyLocationOverlay overlay;

    public OverlayHandler(MyLocationOverlay locationOverlay) {
        super();
        overlay = locationOverlay;
    }

    @Override
    public void handleMessage(final Message msg) {
        try {
            switch (msg.what) {
                case 1:
                    overlay.getNoFixJob().run();
                    // Removing before re-posting keeps at most one pending message 1, so repeated
                    // posts don't start parallel loops.
                    removeMessages(1);
                    sendEmptyMessageDelayed(1, 10000L);
                    break;
                case 2:
                    overlay.getFixLostJob().run();
                    break;
                case 7:
                    overlay.repaint();
                    break;
                case 5:
                case 6:
                    overlay.updateMyLocation(6 == msg.what);
                    overlay.repaint();
                    break;
                case 0:
                    Bundle data = msg.getData();
                    String mess = data.getString("msg");
                    Toast.makeText(overlay.getContext(), mess,
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }
}
