// Stand-in for the map library's missing MapSurfaceView (SurfaceView backend; compile-only).
package ru.yandex.yandexmapkit;

public class MapSurfaceView {

    public void doRepaint() {
    }

    public void doQuit() {
    }
}
