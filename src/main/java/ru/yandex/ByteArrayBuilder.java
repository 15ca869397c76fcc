/*
 * Collects byte slices into a growable buffer: append doubles the capacity until the new slice
 * fits, and toByteArray returns a copy trimmed to the rp bytes written so far.
 */
package ru.yandex;

public final class ByteArrayBuilder {
  private byte[] buffer;
  private int rp;

  public ByteArrayBuilder(int size) {
    buffer = new byte[size];
    rp = 0;
  }

  public void append(byte[] value, int start, int length) {
    if (buffer.length < rp + length) {
      int size = buffer.length;
      // With capacity 8, rp 6 and length 20, size goes 8, 16, 32, the first value not below 26.
      while (size < rp + length)
        size <<= 1;
      byte[] tmp = new byte[size];
      System.arraycopy(this.buffer, 0, tmp, 0, rp);
      buffer = tmp;
    }
    System.arraycopy(value, start, buffer, rp, length);
    rp += length;
  }

  public byte[] toByteArray() {
    byte[] result = new byte[rp];
    System.arraycopy(buffer, 0, result, 0, rp);
    return result;
  }
}
