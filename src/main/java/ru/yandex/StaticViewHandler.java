/*
 * Handles messages posted to this Handler by invalidating the MapStaticView when what is 0, so the
 * view redraws. Other codes are ignored, and exceptions from the view are swallowed.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapStaticView;

public final class StaticViewHandler
        extends Handler {

    private final MapStaticView view;

    public StaticViewHandler(MapStaticView mapStaticView) {
        view = mapStaticView;
    }

    @Override
    public void handleMessage(Message message) {
        try {
            switch (message.what) {
                default:
                    return;

                case 0:
                    view.invalidate();
                    break;
            }
        } catch (Exception e) {
        }
    }
}
