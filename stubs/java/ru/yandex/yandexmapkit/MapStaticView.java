// Stand-in for the map library's missing MapStaticView: the plain View the map is drawn on.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.Iterator;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

/**
 * Draws the background, then each overlay item with its overlay's renderer, and hands touches to
 * the controller.
 */
public class MapStaticView extends View {
    private final MapView mapView;

    public MapStaticView(Context context, MapView mapView) {
        super(context);
        this.mapView = mapView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MapController controller = mapView.getMapController();
        controller.drawMap(canvas);
        Map overlayToRenderer = controller.getOverlayManager().prepareDraw();
        for (Iterator it = overlayToRenderer.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            ((IRender) entry.getValue()).draw(canvas, (OverlayItem) entry.getKey());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mapView.getMapController().onTouchEvent(event);
    }
}
