/*
 * Shows a single logo item pinned near the bottom-left corner of the map view. The constructor
 * gives the overlay priority -128, the lowest byte value, and adds the item both as an overlay
 * item and to drawList. prepareDraw recomputes the item's screen point on each call from the
 * view's measured height.
 */
package ru.yandex;

import android.content.Context;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class LogoOverlay extends Overlay {
    LogoItem logoItem;
    public LogoOverlay(MapController mapController) {
        super(mapController);
        this.setPriority((byte) -128);
        Context context = mapController.getContext();
        logoItem = new LogoItem(new GeoPoint(0.d,0.d),context.getResources().getDrawable(R.drawable.ymk_ya_logo));

        addOverlayItem(logoItem);
        drawList.add(logoItem);
    }

    @Override
    public List prepareDraw() {
        // keep the logo 10 px away from the bottom-left corner
        float offsetCenterW = logoItem.getOffsetCenterX();
        float offsetCenterH = logoItem.getOffsetCenterY();
        float h = 10;
        // For example, offsetCenterX 30 gives x = 40, and a measured height of 800 with
        // offsetCenterY 20 gives y = 800 − 30 = 770.
        float w = 0 +offsetCenterW+h;

        float offsetH = offsetCenterH  +h;
        h = getMapController().getMapView().getMeasuredHeight()- offsetH;
        logoItem.setScreenPoint(new ScreenPoint(w,h));
        return getPrepareDrawList();
    }
}
