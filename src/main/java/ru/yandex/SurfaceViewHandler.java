/*
 * Runs MapSurfaceView work from Handler messages: what 0 calls doRepaint and what 1 calls doQuit.
 * Other codes do nothing, and exceptions from the view are swallowed.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapSurfaceView;

public final class SurfaceViewHandler
        extends Handler {

    private final MapSurfaceView surfaceView;

    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so these calls
     * run on that thread.
     */
    public SurfaceViewHandler(MapSurfaceView mapSurfaceView) {
        surfaceView = mapSurfaceView;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            switch (message.what) {

                case 0:
                    surfaceView.doRepaint();
                    break;

                case 1:
                    surfaceView.doQuit();
                    break;
            }
        } catch (Exception e) {
        }
    }
}
