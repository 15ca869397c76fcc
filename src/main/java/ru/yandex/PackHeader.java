package ru.yandex;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.utils.Utils;

/**
 * Header of a pack file.
 * The fixed part is 30 bytes long:
 * <ul>
 * <li>4 bytes skipped.
 * <li>Number of entries (at offset 4).
 * <li>16-byte hash (at offset 8).
 * <li>Data size (at offset 24).
 * </ul>
 * <p/>
 * It is followed by 8 bytes per entry, the entry id being read from the first 2 of them.
 */

public final class PackHeader {
    public int entryCount;
    public String hashString;
    /**
     * 16-byte hash read from the header.
     */
    public byte[] hash;
    public int dataSize;
    public int dataOffset;
    public List entries;

    /**
     * headerBuffer must hold at least 30 + 8 * entryCount bytes. The hash copy throws
     * IndexOutOfBoundsException if the buffer is shorter than 24 bytes.
     */
    public PackHeader(byte[] headerBuffer) {
        int off = 0;
        off += 4; // skipping the first 4 bytes
        // Read at offset 4, after which the offset moves 4 bytes to the hash at 8.
        entryCount = Utils.readShort(headerBuffer, off);
        off += 2;
        off += 2;
        hash = new byte[16];
        System.arraycopy(headerBuffer, off, hash, 0, 16);
        off += 16;
        hashString = HashFormatter.format(hash);
        // Read at offset 24, after which the offset moves 6 bytes to 30, where the entry table
        // starts.
        dataSize = Utils.readShort(headerBuffer, off); // data size
        off += 2;
        off += 4;

        // ok, let's read objects info
        entries = new ArrayList(entryCount);
        for (int i = 0; i < entryCount; i++) {
            PackEntry info = new PackEntry();
            entries.add(info);

            info.id = Utils.readShort(headerBuffer, off);
            off += 2;
            off += 2;  // the rest of the entry is ignored
            off += 4;
        }

        // Data follows the entry table at 30 + 8 * entryCount. For example, 3 entries give 54.
        dataOffset = off;
    }
}
