/*
 * A Reader that turns each byte of the wrapped stream into one char through a fixed mapping, so
 * every byte read yields exactly one char written. read fills an internal byte array first, then
 * converts it into the caller's array starting at offset.
 */
package ru.yandex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import ru.yandex.yandexmapkit.utils.Utils;

public final class Cp1251Reader extends Reader {
    private final InputStream stream;
    private byte buffer[];

    public Cp1251Reader(final InputStream is) {
        stream = is;
        buffer = new byte[8192];
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public int read(final char[] buf, final int offset, final int count) throws IOException {
        // Grows the scratch array so a single call can take up to count bytes; the array is never
        // shrunk.
        if (count > buffer.length) {
            buffer = new byte[count + 1];
        }
        // The result of Utils.read is returned unchanged, so a zero or negative result writes
        // nothing into buf.
        final int n = Utils.read(stream, buffer, 0, Math.min(count, buffer.length));
        if (n > 0) {
            int k = 0;
            final byte[] data = buffer;
            int pos = offset;
            while (k < n) {
                // Masking turns the signed byte into the range 0..255.
                int v = data[k] & 0xFF;
                // Values up to 128, and values 129..191 not listed in the switch, pass through
                // unchanged. Values 192..255 are shifted by 848, so 192 becomes 1040 and 255
                // becomes 1103.
                if (v > 128) {
                    if (v > 191) {
                        v = v + 848;
                    } else {
                        switch (v) {
                            case 168:
                                v = 1025;
                                break;
                            case 170:
                                v = 1028;
                                break;
                            case 175:
                                v = 207;
                                break;
                            case 178:
                                v = 1030;
                                break;
                            case 179:
                                v = 1110;
                                break;
                            case 180:
                                v = 1169;
                                break;
                            case 184:
                                v = 1105;
                                break;
                            case 185:
                                v = 8470;
                                break;
                            case 186:
                                v = 1108;
                                break;
                            case 191:
                                v = 239;
                                break;
                        }
                    }
                }
                buf[pos] = (char) v;

                ++pos;
                ++k;
            }
        }
        return n;
    }
}
