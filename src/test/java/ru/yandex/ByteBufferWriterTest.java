/*
 * An 8-byte direct buffer, written once and flipped so its limit is 4, is handed to
 * ByteBufferWriter. Two more ints must still fit, leaving the position at 8 and the second int at
 * byte 4.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class ByteBufferWriterTest {

    @Test
    public void reusedFlippedBufferTakesWritesUpToItsCapacity() {
        ByteBuffer used = ByteBuffer.allocateDirect(8);
        used.putInt(1);
        used.flip();

        ByteBufferWriter writer = new ByteBufferWriter(used);
        writer.writeInt(2);
        writer.writeInt(3);

        assertEquals(8, writer.buffer.position());
        assertEquals(3, writer.buffer.getInt(4));
    }
}
