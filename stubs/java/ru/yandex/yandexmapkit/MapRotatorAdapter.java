// Stand-in for the map library's missing rotator type: joins TiledSurface's names to MapRotator's.
package ru.yandex.yandexmapkit;

import android.graphics.PointF;

import ru.yandex.MapRotator;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapRotatorAdapter extends MapRotator {

    public MapRotatorAdapter(MapController controller) {
        super(controller);
    }

    public PointF rotatePoint(float x, float y) {
        return rotateAroundPivot(x, y);
    }

    public PointF rotatePoint(float x, float y, float xo, float yo) {
        return rotatePointAt(x, y, xo, yo);
    }

    public PointF unrotatePoint(float x, float y) {
        return unrotateAroundPivot(x, y);
    }

    public void update() {
        roundAngle();
    }

    public int getRotation() {
        return getRoundedAngle();
    }

    public ScreenPoint getRotationCenter() {
        return getPivotScreen();
    }
}
