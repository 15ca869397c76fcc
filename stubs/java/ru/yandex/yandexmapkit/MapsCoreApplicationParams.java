// Stand-in for the map library's missing MapsCoreApplicationParams (native core; compile-only).
package ru.yandex.yandexmapkit;

public class MapsCoreApplicationParams {
}
