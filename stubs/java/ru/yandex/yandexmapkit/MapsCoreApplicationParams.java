// Stand-in for the map library's missing MapsCoreApplicationParams (native core setup; compile-only).
package ru.yandex.yandexmapkit;

public class MapsCoreApplicationParams {
}
