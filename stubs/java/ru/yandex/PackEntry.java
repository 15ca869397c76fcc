// Stand-in for the map library's missing tile pack entry (compile-only).
package ru.yandex;

class PackEntry {
    int id;
}
