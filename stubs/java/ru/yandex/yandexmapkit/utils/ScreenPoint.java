// Stand-in for the map library's missing ScreenPoint: a position in view pixels.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
    private final float x;
    private final float y;

    public ScreenPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
