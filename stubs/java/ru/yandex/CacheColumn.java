// Stand-in for the map library's missing column names of the tile cache table (compile-only).
package ru.yandex;

enum CacheColumn {
    ID, CACHE
}
