// Stand-in for the map library's missing tile metadata (compile-only).
package ru.yandex;

public class ParsedMetaData {
}
