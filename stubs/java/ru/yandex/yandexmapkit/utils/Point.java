// Stand-in for the map library's missing Point: a position in world units (see CoordConversion).
package ru.yandex.yandexmapkit.utils;

public class Point {
    public long x;
    public long y;

    public Point() {
    }

    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
