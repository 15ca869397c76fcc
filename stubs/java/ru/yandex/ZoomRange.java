// Stand-in for the map library's missing zoom range of a server layer (compile-only).
package ru.yandex;

class ZoomRange {
    final int min;
    final int max;

    ZoomRange(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
