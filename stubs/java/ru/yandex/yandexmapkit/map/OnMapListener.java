// Stand-in for the map library's missing map event listener (compile-only).
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent event);
}
