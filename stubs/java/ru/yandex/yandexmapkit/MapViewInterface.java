// Stand-in for the map library's missing MapViewInterface (map view backends; compile-only).
package ru.yandex.yandexmapkit;

public interface MapViewInterface {
}
