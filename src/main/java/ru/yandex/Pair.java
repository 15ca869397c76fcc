/*
 * Two-slot tuple with value equality: equals compares both slots with equals and treats two nulls
 * as equal, and hashCode mixes both so equal pairs hash alike, making it usable as a map key.
 */
package ru.yandex;

public final class Pair {
  final Object first;
  final Object second;
  
  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public static Pair of(Object first, Object second) {
    return new Pair(first, second);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Pair pair = (Pair) o;

    if (first != null ? !first.equals(pair.first) : pair.first != null) return false;
    if (second != null ? !second.equals(pair.second) : pair.second != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Starting from 31 + h1 equals 31*1 + h1, so (null, null) hashes to 31*31 = 961.
    int result = 31 + (first != null ? first.hashCode() : 0);
    result = 31 * result + (second != null ? second.hashCode() : 0);
    return result;
  }
}
