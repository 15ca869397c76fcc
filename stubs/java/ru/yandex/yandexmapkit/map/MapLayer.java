// Stand-in for the map library's missing server map layer (compile-only).
package ru.yandex.yandexmapkit.map;

public class MapLayer {
    public int layerId;

    public MapLayer(String request, int id, String name, int version, boolean additive, int sizePx, boolean nightOk) {
        layerId = id;
    }
}
