/*
 * Runs MapTextureView work from Handler messages: what 0 calls doRepaint and what 1 calls doQuit.
 * Other codes do nothing, and exceptions from the view are swallowed.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapTextureView;

public final class TextureViewHandler
        extends Handler {

    private final MapTextureView textureView;

    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so these calls
     * run on that thread.
     */
    public TextureViewHandler(MapTextureView mapTextureView) {
        textureView = mapTextureView;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            switch (message.what) {

                case 0:
                    textureView.doRepaint();
                    break;

                case 1:
                    textureView.doQuit();
                    break;
            }
        } catch (Exception e) {
        }
    }
}
