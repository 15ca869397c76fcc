// Stand-in for the map library's missing map event (compile-only).
package ru.yandex.yandexmapkit.map;

public class MapEvent {

    public int getMsg() {
        return 0;
    }
}
