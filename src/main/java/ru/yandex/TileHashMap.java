/*
 * Hash table of Tiles keyed by long id, with a power-of-two bucket array fixed at construction and
 * per-bucket arrays that double when full. Null slots are free, and put fills slots from the end
 * without checking for an existing tile with that id. get, contains and remove scan from the end
 * and act on the first tile whose getId matches.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;

public final class TileHashMap {

  /**
   * Bucket arrays are created on first put with two slots.
   */
  Tile[][] buckets;
  int mask;

  public TileHashMap(final int capacity) {

    // round the capacity up to a power of two so that mask can index the buckets
    int c = 1;
    while (c < capacity)
      c <<= 1;

    buckets = new Tile[c][];
    mask = c - 1;
  }

  /**
   * Slots are nulled but the arrays are kept, so grown buckets keep their size.
   */
  void clear() {
    for (int i = buckets.length - 1; i >= 0; i--) {
      Tile[] l = buckets[i];
      if (l == null)
        continue;
      for (int j = l.length - 1; j >= 0; j--)
        l[j] = null;
    }
  }

  void remove(final long id) {
    // XOR folds the high and low 32 bits before masking, e.g. high word 5 and low word 3 give 6.
    int idx = ((int) id ^ (int) (id >>> 32)) & mask;

    Tile[] l = buckets[idx];
    if (l == null)
      return;
    for (int i = l.length - 1; i >= 0; i--)
      if (l[i] != null && l[i].getId() == (id)) {
        // Only the first match from the end is removed.
        l[i] = null;
        break;
      }
  }

  void put(final long id, final Tile inst) {
    int idx = ((int) id ^ (int) (id >>> 32)) & mask;

    if (buckets[idx] == null)
      buckets[idx] = new Tile[2];

    Tile[] l = buckets[idx];
    int i;
    for (i = l.length - 1; i >= 0; i--) {
      if (l[i] == null) {
        l[i] = inst;
        return;
      }
    }

    // A full bucket is copied into an array twice its length, and the new tile takes the first
    // added slot, e.g. index 2 when growing from 2 to 4.
    i = l.length;
    Tile[] l2 = new Tile[i << 1];
    System.arraycopy(l, 0, l2, 0, i);

    buckets[idx] = l2;
    l2[i] = inst;
  }

  boolean contains(final long id) {
    int idx = ((int) id ^ (int) (id >>> 32)) & mask;

    Tile[] l = buckets[idx];
    if (l == null)
      return false;
    for (int i = l.length - 1; i >= 0; i--)
      if (l[i] != null && l[i].getId() == id) {
        return true;
      }
    return false;
  }

  Tile get(final long id) {
    int idx = ((int) id ^ (int) (id >>> 32)) & mask;

    Tile[] l = buckets[idx];
    if (l == null)
      return null;
    for (int i = l.length - 1; i >= 0; i--)
      if (l[i] != null && l[i].getId() == id)
        return l[i];
    return null;
  }

}
