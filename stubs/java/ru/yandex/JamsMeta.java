// Stand-in for the map library's missing traffic tile metadata (compile-only).
package ru.yandex;

public class JamsMeta {
    public final long timestamp;

    public JamsMeta(long timestamp) {
        this.timestamp = timestamp;
    }
}
