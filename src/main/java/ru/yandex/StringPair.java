package ru.yandex;

/**
 * One name/value pair with public mutable fields.
 */
final class StringPair {

  public String name, value;

  StringPair(final String first, final String second) {
    name = first;
    value = second;
  }

}
