// Stand-in for the map library's missing OnMyLocationListener: told of each own-location fix.
package ru.yandex.yandexmapkit.overlay.location;

public interface OnMyLocationListener {
    void onMyLocationChange(MyLocationItem myLocationItem);
}
