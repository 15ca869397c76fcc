// Stand-in for the map library's missing hash formatter (compile-only).
package ru.yandex;

class HashFormatter {
    static String format(byte[] hash) {
        return "";
    }
}
