/*
 * Serializes floats, ints and length-prefixed UTF-8 strings into a direct buffer in native byte
 * order, growing it as needed. Every write first calls ensureCapacity, which may replace the
 * buffer field with a larger buffer. Callers should therefore read buffer again after writing
 * rather than keep an earlier reference; the bytes written so far end at buffer.position().
 */
package ru.yandex;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferWriter {
    public ByteBuffer buffer;

    /**
     * Starts at one byte, so the first 4-byte write doubles the capacity 1→2→4.
     */
    public ByteBufferWriter() {
        buffer = ByteBuffer.allocateDirect(1).order(
                ByteOrder.nativeOrder());
    }

    /**
     * Only direct buffers are accepted. Clearing makes writes start at 0, over any existing
     * content, up to the full capacity.
     */
    public ByteBufferWriter(final ByteBuffer b) {
        if (!b.isDirect()) throw new IllegalArgumentException("byteBuffer should be direct");
        buffer = b.order(ByteOrder.nativeOrder());
        buffer.clear();
    }

    /**
     * Doubles the capacity until position plus size fits. For example, capacity 8, position 6 and
     * size 4 need 10, so 8 becomes 16. It copies the old content from 0 to its limit, then
     * restores the position so writes continue where they left off.
     */
    private final void ensureCapacity(final int size) {
        final int required = size + buffer.position();
        final int c = buffer.capacity();
        if (c < required) {
            int nc = c;
            do {
                nc = nc << 1;
            } while (nc < required);

            final int p = buffer.position();
            final ByteBuffer nb = ByteBuffer.allocateDirect(nc).order(
                    ByteOrder.nativeOrder());
            buffer.rewind();
            nb.put(buffer);
            nb.position(p);
            buffer = nb;
        }
    }

    public final void writeFloat(final float value) {
        ensureCapacity(4);
        buffer.putFloat(value);
    }

    public final void writeInt(final int value) {
        ensureCapacity(4);
        buffer.putInt(value);
    }

    /**
     * Writes the UTF-8 byte count as an int, then the bytes. For example, "ab" writes 2 followed
     * by two bytes, while null and "" both produce a single 0 int.
     */
    public final void writeString(final String v) {
        if (v == null) {
            writeInt(0);
        } else {
            final byte[] serializedString;
            try {
                serializedString = v.getBytes("UTF-8");
                writeInt(serializedString.length);
                final int serializedStringLength = serializedString == null ? 0 : serializedString.length;
                if (serializedStringLength > 0 && serializedString == null) {
                    throw new IllegalStateException("v == null");
                }
                if (serializedStringLength > 0) {
                    ensureCapacity(serializedStringLength);
                    buffer.put(serializedString, 0, serializedStringLength);
                }
            } catch (final UnsupportedEncodingException e) {
                // getBytes throws before anything is written, so a failed encoding leaves just one
                // 0 int, the same as an empty string.
                writeInt(0);
            }
        }
    }
}
