/*
 * Accepts only names ending in ".ycr", case-sensitively; the File argument is ignored.
 */
package ru.yandex;

import java.io.File;
import java.io.FilenameFilter;

public final class YcrFileFilter implements FilenameFilter {
  @Override
  public boolean accept(File file, String fileName) {
    return fileName.endsWith(".ycr");
  }

}
