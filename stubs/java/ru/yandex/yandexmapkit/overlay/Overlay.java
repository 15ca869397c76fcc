// Stand-in for the map library's missing Overlay: a layer of items, drawn and hit-tested.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * prepareDraw projects the visible items onto the screen and keeps them in drawList, in drawing
 * order.
 * A tap hits the topmost item whose drawable contains it, widened by TAP_SLOP_DP on each side.
 */
public class Overlay implements Comparable {
    private static final float TAP_SLOP_DP = 8;

    protected List drawList = new ArrayList();
    private final List items = new ArrayList();
    private final MapController mapController;
    private byte priority;
    private boolean visible = true;
    private IRender iRender = new IRender() {
        @Override
        public void draw(Canvas canvas, OverlayItem item) {
            Drawable drawable = item.getDrawable();
            if (drawable != null) {
                drawable.setBounds(item.getRectBounds());
                drawable.draw(canvas);
            }
        }
    };

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
    }

    public void clearOverlayItems() {
        items.clear();
        drawList.clear();
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public IRender getIRender() {
        return iRender;
    }

    public void setIRender(IRender iRender) {
        this.iRender = iRender;
    }

    public List prepareDraw() {
        drawList.clear();
        for (Object o : items) {
            OverlayItem item = (OverlayItem) o;
            if (item.isVisible()) {
                item.setScreenPoint(mapController.getScreenPoint(item.getGeoPoint()));
                drawList.add(item);
            }
        }
        return drawList;
    }

    public List getPrepareDrawList() {
        return drawList;
    }

    /**
     * The topmost item drawn at (x, y), or null.
     */
    protected OverlayItem findItemAt(float x, float y) {
        List drawn = prepareDraw();
        int slop = (int) (TAP_SLOP_DP * mapController.getContext().getResources().getDisplayMetrics().density);
        for (int i = drawn.size() - 1; i >= 0; i--) {
            OverlayItem item = (OverlayItem) drawn.get(i);
            Rect bounds = item.getRectBounds();
            if (!bounds.isEmpty()) {
                bounds.inset(-slop, -slop);
                if (bounds.contains((int) x, (int) y)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Opens the balloon of the tapped item, if it has one. True when an item was tapped.
     */
    public boolean onSingleTapUp(float x, float y) {
        OverlayItem item = findItemAt(x, y);
        if (item == null) {
            return false;
        }
        if (item.getBalloonItem() != null) {
            mapController.showBalloon(item.getBalloonItem());
        }
        return true;
    }

    @Override
    public int compareTo(Object another) {
        return priority - ((Overlay) another).priority;
    }
}
