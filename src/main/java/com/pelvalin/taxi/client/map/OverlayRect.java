package com.pelvalin.taxi.client.map;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Route overlay: one OverlayRectItem holding the path, drawn as a line by RectRender. The item has
 * no drawable, so taps pass through it.
 */
public class OverlayRect extends Overlay {

    private final OverlayRectItem item = new OverlayRectItem(new GeoPoint(), null);

    public OverlayRect(MapController controller) {
        super(controller);
        setIRender(new RectRender());
    }

    /**
     * Replaces the drawn path with a copy of the given points.
     */
    public void setPath(List<GeoPoint> path) {
        item.geoPoint.clear();
        item.geoPoint.addAll(path);
        clearOverlayItems();
        addOverlayItem(item);
        getMapController().notifyRepaint();
    }

    @Override
    public List prepareDraw() {
        // The path is projected again before each frame, so it follows panning and zooming.
        item.screenPoint.clear();
        for (GeoPoint geoPoint : item.geoPoint) {
            item.screenPoint.add(getMapController().getScreenPoint(geoPoint));
        }
        return super.prepareDraw();
    }
}
