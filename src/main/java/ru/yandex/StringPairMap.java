/*
 * Small insertion-ordered string map on two parallel arrays: put appends without checking for
 * duplicates, get returns the first match by linear scan, and clear only resets the count so the
 * arrays are reused.
 */
package ru.yandex;

public final class StringPairMap {
  public String[] keys = new String[20];
  public String[] values = new String[20];
  private int count = 0;

  public String get(String name) {
    for (int i = 0, length = count; i < length; i++) {
      if (keys[i].equals(name)) {
        return values[i];
      }
    }
    return null;
  }

  public void clear() {
    count = 0;
  }

  void put(String name, String value) {
    keys[count] = name;
    values[count] = value;
    count++;
    // Growing right after the write keeps a free slot for the next put; at 20 entries both arrays
    // become 40 long.
    if (count >= keys.length) {
      String[] tmp = new String[count << 1];
      System.arraycopy(keys, 0, tmp, 0, count);
      keys = tmp;
      tmp = new String[count << 1];
      System.arraycopy(values, 0, tmp, 0, count);
      values = tmp;
    }
  }
}
