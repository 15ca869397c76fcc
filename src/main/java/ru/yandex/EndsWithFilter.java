/*
 * Accepts a directory entry only when its name ends with the suffix given at construction; the
 * File argument is ignored.
 */
package ru.yandex;

import java.io.File;
import java.io.FilenameFilter;

public final class EndsWithFilter implements FilenameFilter {
  final String suffix;

  public EndsWithFilter(String s) {
    this.suffix = s;
  }

  @Override
  public boolean accept(File file, String fileName) {
    return fileName.endsWith(suffix);
  }

}
