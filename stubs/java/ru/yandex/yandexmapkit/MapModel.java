// Stand-in for the map library's missing MapModel (tile renderer's map state; compile-only).
package ru.yandex.yandexmapkit;

import android.graphics.Matrix;

import java.util.Collection;
import java.util.LinkedList;

import ru.yandex.JamsRequest;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;

public class MapModel {

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    public int getZoom() {
        return 0;
    }

    public float getZoomCurrent() {
        return 0;
    }

    public float getDeltaZoom() {
        return 0;
    }

    public boolean isZooming() {
        return false;
    }

    public boolean isDissolving() {
        return false;
    }

    public void startDissolveMap() {
    }

    public void stopDissolveMap() {
    }

    public JamsRequest getPosition() {
        return null;
    }

    public boolean getPerspective() {
        return false;
    }

    public Matrix getMatrixPerspBack() {
        return null;
    }

    public boolean isBlockRotate() {
        return false;
    }

    public boolean isNeedChangePivot() {
        return false;
    }

    public static boolean isStopped(MapModel model) {
        return true;
    }

    public static Object getEventLock(MapModel model) {
        return null;
    }

    public static LinkedList<MapEvent> getEventQueue(MapModel model) {
        return null;
    }

    public static Collection<OnMapListener> getMapListeners(MapModel model) {
        return null;
    }
}
