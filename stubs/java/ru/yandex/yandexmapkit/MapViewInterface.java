// Stand-in for the map library's missing MapViewInterface (marker of map view backends; compile-only).
package ru.yandex.yandexmapkit;

public interface MapViewInterface {
}
