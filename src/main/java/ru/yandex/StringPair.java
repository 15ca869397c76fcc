package ru.yandex;

/**
 * A file's folder and name, with public mutable fields.
 */
final class StringPair {

  public String folder, fileName;

  StringPair(final String folder, final String fileName) {
    this.folder = folder;
    this.fileName = fileName;
  }

}
