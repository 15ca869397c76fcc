// Stand-in for the map library's missing reverse-geocoding listener (compile-only).
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {
    void onFinishGeoCode(GeoCode geoCode);
}
