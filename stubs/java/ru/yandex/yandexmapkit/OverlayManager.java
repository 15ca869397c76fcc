// Stand-in for the map library's missing overlay manager: the map's overlays in priority order.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonOverlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * Overlays are drawn by ascending priority, then in the order added; taps go the other way, to
 * the topmost overlay first. A tap that no overlay takes closes the open balloon.
 */
public class OverlayManager {
    private static final Comparator BY_PRIORITY = new Comparator() {
        @Override
        public int compare(Object a, Object b) {
            return ((Overlay) a).getPriority() - ((Overlay) b).getPriority();
        }
    };

    private final List overlays = new ArrayList();
    private final MyLocationOverlay myLocation;
    private final BalloonOverlay balloonOverlay;

    public OverlayManager(MapController mapController) {
        myLocation = new MyLocationOverlay(mapController);
        balloonOverlay = new BalloonOverlay(mapController);
        addOverlay(myLocation);
        addOverlay(balloonOverlay);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public BalloonOverlay getBalloonOverlay() {
        return balloonOverlay;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        Collections.sort(overlays, BY_PRIORITY);
    }

    /**
     * Each visible item of each visible overlay, in drawing order, mapped to its overlay's renderer.
     */
    public Map prepareDraw() {
        Map overlayToRenderer = new LinkedHashMap();
        for (Object o : overlays) {
            Overlay overlay = (Overlay) o;
            if (overlay.isVisible()) {
                for (Object item : overlay.prepareDraw()) {
                    overlayToRenderer.put(item, overlay.getIRender());
                }
            }
        }
        return overlayToRenderer;
    }

    public boolean onSingleTapUp(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = (Overlay) overlays.get(i);
            if (overlay.isVisible() && overlay.onSingleTapUp(x, y)) {
                return true;
            }
        }
        balloonOverlay.hideBalloon();
        return false;
    }
}
