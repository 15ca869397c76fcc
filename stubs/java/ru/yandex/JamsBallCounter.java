// Stand-in for the map library's missing traffic informer (compile-only).
package ru.yandex;

public final class JamsBallCounter {
    public final double lat;
    public final double lon;

    public JamsBallCounter(double lat, double lon, int value, String color) {
        this.lat = lat;
        this.lon = lon;
    }
}
