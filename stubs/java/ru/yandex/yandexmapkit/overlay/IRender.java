// Stand-in for the map library's missing IRender: draws one overlay item.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
