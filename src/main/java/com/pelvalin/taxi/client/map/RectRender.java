/*
 * Draws an OverlayRectItem as a blue, anti-aliased, 6-pixel-wide polyline through its screen
 * points in list order.
 */
package com.pelvalin.taxi.client.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class RectRender implements IRender{

    @Override
    public void draw(Canvas canvas, OverlayItem overlayItem) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(6);
        // Throws ClassCastException for any other OverlayItem type.
        OverlayRectItem item = (OverlayRectItem) overlayItem;

        Path path = new Path();

        // An empty list draws nothing, and a single point gives a path with only moveTo, so
        // nothing visible is drawn; the path stays open and is not closed back to the first point.
        if (item.screenPoint != null && item.screenPoint.size() > 0) {
            ScreenPoint sp = item.screenPoint.get(0);
            path.moveTo(sp.getX(), sp.getY());
            for (int i = 1; i < item.screenPoint.size(); i++) {
                sp = item.screenPoint.get(i);
                path.lineTo(sp.getX(), sp.getY());
            }

            canvas.drawPath(path, paint);
        }
    }

}
