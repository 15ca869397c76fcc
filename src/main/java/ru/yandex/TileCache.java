package ru.yandex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.Utils;

public final class TileCache  implements Runnable  {
    private CacheDatabaseHelper tileSource;

    private final int[] zoomDigitCounts;

    private boolean wakeRequested;

    private boolean pendingErase;
    private boolean needsErase;
    private boolean eraseAborted;

    /** Explicit flush request.  Set by {@link #requestFlush()}; consumed by the
     *  worker-thread loop, which clears it and saves all pending tiles. */
    private boolean flushRequested;
    /**
     * Erase progress from 0 to 100, written by the worker and read from other threads.
     */
    private volatile int eraseProgress;
    

    /**
     * Version written into tile headers; it is also stored in
     * {@link #magicHeader}.
     */
    private static int currentVersion = 1;

    /**
     * Target version.  Applied by {@link #reset()} when it is newer than the
     * current one.  Use {@link #setVersion(int, boolean)} to update.
     */
    public static int targetVersion = -1;
    /** Set once a version change has been forced. */
    private boolean forceFlag;

    /** File header: magic number followed by the version. */
    private static final byte[] magicHeader = {89, 78, 68, 88, 1, 0};
    private static final int magic = Utils.readInt(magicHeader, 0);

    /**
     * Positions in tileRequests of the tiles that live in the current file.
     */
    private int[] tileIndexBuffer = new int[600];
    /**
     * Holds the 10-byte file header and each 6-byte index entry.
     */
    private byte[] readBuffer = new byte[6000];
    private final char[] pathBuffer = new char[300];
    private final char[][] pathPrefixes = new char[24][];
    private static int commonPrefixLength;
    
    private final String locale;

    private static final int 
        TYPE_INTERNAL = 0,
        TYPE_EXTERNAL = 1;
    public static int storageType = TYPE_INTERNAL;
    private boolean externalEnabled = false;



    private Context context;


    /** The worker thread.  Created lazily by {@link #startThread()} and set to
     *  {@code null} to request a shutdown. */
    private volatile Thread worker;

    /** Monitor used to synchronize {@link #worker} field writes with the
     *  associated notify/wait coordination. */
    private final Object threadLock = new Object();
    /** Monitor used to guard {@link #pendingTiles} and {@link #requestedTiles}. */
    private final Object pendingLock = new Object();
    
    /**
     * Set while the worker thread is stopping or stopped.  Load requests made
     * by {@link #fetchTile(Tile, TileListener)} are then answered at once.
     */
    public volatile boolean stopping;
    
    /**
     * Set when the worker should stop after saving what is queued; requested
     * tiles are no longer loaded.
     */
    public volatile boolean finishing;

    /** Notification receivers. */
    private ArrayList listeners = new ArrayList();
    
    /**
     * Creates a tile cache for the specified language.
     * @param context Context.
     * @param language What locale this cache is for.
     */
    public TileCache(Context context, String language) {
    	// Assume default language
    	if (language == null) language = "ru-RU";
    	tileSource = new CacheDatabaseHelper(context);
    	worker = null;

        locale = language;
        separator = File.separatorChar;
        this.context = context;

        updateBasePath();
        selectCacheRoot(storageType);

        // Must be allocated before setContext, whose reset fills it.
        zoomDigitCounts = new int[24];

        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
        reset();
    }
    
    /**
     * Remove recursively every file and folder in the specified folder.
     */
    private void deleteDirectory(String path) {

        File directory = new File(path);
        if (!directory.exists()) {
            return;
        }
        
        File[] items = directory.listFiles();
        // listFiles gives null for a plain file, so files and empty folders are both deleted here.
        if (items == null || items.length == 0) {

            directory.delete();
            return;
        }
        
        for (File item : items) {
            deleteDirectory(item.getAbsolutePath());
        }

        directory.delete();
    }

    /**
     * Writes names of all files found in the specified folder (here and in
     * subfolders) into the list. List items are <code>StringPair</code>s with
     * the first value representing the folder of the file and the second just
     * its name.
     * 
     * @param path Folder to scan.
     * @param files List to fill with files.
     * @param details Whether to query file sizes and dates; when set, the scan
     *                is not interrupted by an aborted erase.
     */
    private void collectFiles(String path, ArrayList files, boolean details) {
        
        File directory = new File(path);
        if (!directory.exists()) {
            return;
        }

        File[] items = directory.listFiles();
        
        String name;
        for (File item : items) {
            // Without details the scan stops as soon as an erase is aborted.
            if (!details && eraseAborted) return;
            name = item.getName();
            // only short names are cache entries; skip dot-files
            if (name.length() <= 3 && name.charAt(0) != '.') {
                if (!item.isDirectory()) {
                    if (details) {
                        item.length();
                    }
                    if (details) {
                        item.lastModified();
                    }
                    files.add(new StringPair(path, name));
                } else {
                    collectFiles(
                        item.getAbsolutePath(), files, details
                    );
                }
            }
        }
    }
    
    /**
     * Construct path to a root of the cache.
     * 
     * @param path Base path to start with.
     * 
     * @return Path with necessary slashes added before and after the base
     * path, followed by "yandexmaps" and a separator.
     */
    private static String buildCacheRoot(String path) {
        
        // Examples: "/mnt/sdcard" gives "/mnt/sdcard/yandexmaps/" and "data" gives
        // "/data/yandexmaps/".
        String cacheRoot = path;
        
        // last character
        if ((cacheRoot.length() <= 0) || 
            (cacheRoot.charAt(cacheRoot.length() - 1) != File.separatorChar)) {

            cacheRoot = cacheRoot + File.separatorChar;
        }
        
        // first character
        if ((cacheRoot.length() <= 0) || (cacheRoot.charAt(0) != File.separatorChar)) {
            
            cacheRoot = File.separatorChar + cacheRoot;
        }
        
        cacheRoot = cacheRoot + "yandexmaps" + File.separatorChar;
        
        return cacheRoot;
    }
    
    /**
     * Notify all listeners with the specified tile. It is up to listener to
     * decide whether it is interested in this tile or not (and whether it
     * should notify its client). 
     * @param tile Tile to deliver. 
     */
    @SuppressWarnings("unchecked")
    private void notifyListeners(Tile tile) {
        
        ArrayList localCopy;
        synchronized (listeners) {
            // Listeners run on a copy, so a callback may add or remove listeners without a
            // ConcurrentModificationException.
            localCopy = new ArrayList(listeners);
        }
        
        Iterator it = localCopy.iterator();
        TileListener tl;
        while (it.hasNext()) {
            tl = (TileListener) it.next();
            if (tl == null) continue;
            // Clears the file path loadTiles stored in cacheFile before each listener sees the
            // tile.
            tile.cacheFile = null;

            try {
                // One throwing listener must not keep the rest from being told.
                tl.onTileLoaded(tile, true);
            }catch (Throwable th){
                // listener errors are ignored
            }
            
        }
    }

    private Tile[] loadTiles(Tile[] tileRequests) throws IOException {
        int len;
        char[] prefix;
        Tile ti;
        RandomAccessFile raf;
        int recordStart;
        
        // Bail if we got nothing to do
        if (tileRequests == null || tileRequests.length == 0 || stopping) {
            return tileRequests;
        }
        
        // Build the file path and the index offset of each tile
        for (int i = 0; i < tileRequests.length; i++) {
            ti = tileRequests[i];
            
            prefix = pathPrefixes[ti.zoom];
            System.arraycopy(prefix, 0, pathBuffer, 0, prefix.length);
            len = prefix.length;

            // i and j are split into base-16 digits that form the folders;
            // the remainder is bit-interleaved into the index position.
            
            int d, offseti=0, offsetj=0;
            // Worked example at zoom 12 (dim 4) with i = 5000, j = 300, type 0. The first pass
            // takes digits 1 and 0 and writes folder "10/". The second takes 904/256 = 3 and
            // 300/256 = 1, which start the file name "310". The remainders 136 and 44 interleave
            // to index 18656, so the entry is read at indexOffset + 111936.
            int numberi = 0, numberj = 0, dim = zoomDigitCounts[ti.zoom];
            // d starts at 16^(dim-1) and shrinks by 16 per pass. The last pass divides by 256, so
            // each axis leaves less than 256 for the in-file index.
            d = 1 << ((dim - 1) << 2);
            for (int j = 0; j < dim - 2; j++) {
                numberi = (ti.i - offseti) / d;
                numberj = (ti.j - offsetj) / d;
                offseti += d * numberi;
                offsetj += d * numberj;
                d = d >> 4;
                // Every digit pair but the last becomes a folder level; the last pair starts the
                // file name.
                if (j < dim - 3) pathBuffer[len++] = hexDigits[numberi];
                if (j < dim - 3) pathBuffer[len++] = hexDigits[numberj];
                if (j < dim - 3) pathBuffer[len++] = separator;
            }
            pathBuffer[len++] = hexDigits[numberi];
            pathBuffer[len++] = hexDigits[numberj];
            numberi = ti.i - offseti;
            numberj = ti.j - offsetj;
            // Spreads i onto the even bits and j (shifted at the end) onto the odd bits, turning
            // up to 8 bits per axis into one 16-bit index.
            numberi = (numberi | (numberi << 8)) & 0x00FF00FF;
            numberi = (numberi | (numberi << 4)) & 0x0F0F0F0F;
            numberi = (numberi | (numberi << 2)) & 0x33333333;
            numberi = (numberi | (numberi << 1)) & 0x55555555;
            numberj = (numberj | (numberj << 8)) & 0x00FF00FF;
            numberj = (numberj | (numberj << 4)) & 0x0F0F0F0F;
            numberj = (numberj | (numberj << 2)) & 0x33333333;
            numberj = (numberj | (numberj << 1)) & 0x55555555;
            numberi = numberi | (numberj << 1);
            // The type's low four bits end the name, so each type gets its own file and every name
            // is three characters long.
            pathBuffer[len++] = hexDigits[ti.type & 0xF];
            ti.cacheFile = String.valueOf(pathBuffer, 0, len);
            // Index entries are 6 bytes apart, matching the 6-byte entry read below.
            ti.indexPosition = 6 * numberi;
        }

        // Sort
        for (int i = 0; i < tileRequests.length; i++) {
            
            // Insertion sort that puts the tiles of one file next to each other in ascending index
            // order, so a file is opened once.
            for (int j = i; j > 0; j--) {

                // Check the upper element with the one under it:
                String prevName = tileRequests[j - 1].cacheFile;
                String curName = tileRequests[j].cacheFile;
                
                boolean samefile = false;
                int length = prevName.length(), pos, stop;
                if (length == curName.length()) {
                    samefile = true;
                    // Every name starts with the same cache root, so only characters past
                    // commonPrefixLength are compared, from the end. Names of different length are
                    // never the same file.
                    for (pos = length - 1, stop = commonPrefixLength; pos > stop; pos--) {
                        samefile = samefile
                            && (prevName.charAt(pos) == curName.charAt(pos));
                    }
                }
                if (samefile) {
                    // File names are the same, compare offsets
                    if (tileRequests[j - 1].indexPosition > tileRequests[j].indexPosition) {
                        Tile tmp = tileRequests[j];
                        tileRequests[j] = tileRequests[j - 1];
                        tileRequests[j - 1] = tmp;
                    } else {
                        // Already in order
                        break;
                    }
                } else {
                    // File names differ -- compare lexicographically
                    if (tileRequests[j - 1].cacheFile.compareTo(tileRequests[j].cacheFile) > 0) {
                        Tile tmp = tileRequests[j];
                        tileRequests[j] = tileRequests[j - 1];
                        tileRequests[j - 1] = tmp;
                    } else {
                        // Already in order
                        break;
                    }
                }
            }
        }

        // Load.
        String currentFile = null;
        int indexOffset, j;
        for (int i = 0; i < tileRequests.length; i++) {
            
            String filename = tileRequests[i].cacheFile;
            
            // Known file and its location in file
            if (filename.equals(currentFile)) continue;
            currentFile = filename;
            raf = null;
            
            // Find the file
            try {
                File tileFile = new File(tileRequests[i].cacheFile);

                if (tileFile.exists()) {
                    
                    raf = new RandomAccessFile(tileFile, "r");
                    
                    // Get version and tile indexes
                    raf.readFully(readBuffer, 0, 10);
                    int magic = Utils.readInt(readBuffer, 0);
                    int version = Utils.readShort(readBuffer, 4);
                    
                    if (magic != TileCache.magic) {
                        // Not a cache file: skip it
                        try {
                            raf.close();
                        } catch (Exception e) {}
                        continue;
                    }
                    
                    // Version 1 changes nothing. Any other older version lowers the static
                    // currentVersion for every instance and marks the change forced.
                    if (version != 1 && version < currentVersion) {
                        setVersion(version, true);
                    }
                    
                    indexOffset = Utils.readInt(readBuffer, 6);
                    long fileLength = raf.length();

                    // An index offset beyond the file length leaves every tile of this file
                    // without data.
                    if (indexOffset < 0 || indexOffset > fileLength) {
                        // Index lies outside the file: skip it
                        try {
                            raf.close();
                        } catch (Exception e) {}
                        continue;
                    }

                    // Remember file index for each tile
                    // Get tile (zoom, i, j, type) location in file
                    j = 0;
                    for (int k = 0; k < tileRequests.length; k++) {
                        // Takes every request for this file whose getData() is still null, not only
                        // the adjacent ones.
                        if (tileRequests[k].cacheFile.compareTo(filename) == 0 && tileRequests[k].getData() == null) {

                            // Check buffer size:
                            tileIndexBuffer[j++] = k;
                            // The buffer doubles right after a slot is filled, so the next write
                            // always has room.
                            if (j >= tileIndexBuffer.length) {
                                int[] tmp = new int[tileIndexBuffer.length << 1];
                                System.arraycopy(tileIndexBuffer, 0, tmp, 0, tileIndexBuffer.length);
                                tileIndexBuffer = tmp;
                            }
                            raf.seek((long) indexOffset + tileRequests[k].indexPosition);
                            try {
                                raf.readFully(readBuffer, 0, 6);
                            } catch (Exception e) {
                                
                                try {
                                    raf.close();
                                } catch (Exception e1) {}
                                
                                // A failed index read also ends the call, leaving the remaining
                                // tiles unfilled.
                                return tileRequests;
                            }
                            recordStart = Utils.readInt(readBuffer, 0);
                            len = Utils.readShort(readBuffer, 4);
                            // An entry pointing outside the file is treated as empty. Start 0 is
                            // where the header sits, so 0 also means "no record" in the check
                            // below.
                            if (recordStart < 0 || len < 0
                                || (long) recordStart + len > fileLength) {
                                // Record lies outside the file: no data
                                recordStart = 0;
                                len = 0;
                            }
                            tileRequests[k].recordStart = recordStart;
                            tileRequests[k].recordLength = len;
                        }
                    }
                    
                    // Sort found tiles by their offset in the file
                    for (int n = 0; n < j; n++) {
                        // Records are then read forward through the file in offset order.
                        for (int l = n; l > 0 && tileRequests[tileIndexBuffer[l - 1]].recordStart> tileRequests[tileIndexBuffer[l]].recordStart; l--) {
                            int tmp = tileIndexBuffer[l];
                            tileIndexBuffer[l] = tileIndexBuffer[l - 1];
                            tileIndexBuffer[l - 1] = tmp;
                        }
                    }

                    // Read tiles
                    for (int n = 0; n < j; n++) {
                        try {
                            ti = tileRequests[tileIndexBuffer[n]];
                        } catch (Exception e) {
                            try {
                                try {
                                    String sizes = "j = " + n + " tilesInCurrentFile.len = " + tileIndexBuffer.length + " tileRequests.len " + tileRequests.length;
                                } catch (Exception swallow) {
                                }
                                String index = " tilesInCurrentFile[j] = " + tileIndexBuffer[n];
                            } catch (Exception e1) {
                            }

                            // skip this tile
                            continue;
                        }
                        // Start 0 marks an empty or out-of-range entry, and such tiles are left
                        // untouched.
                        if (ti.recordStart > 0) {
                            raf.seek(ti.recordStart);                        

                            byte[] data;
                            try {
                                // The first 38 bytes are a header built here, and the record's
                                // recordLength bytes follow. If the allocation fails a second time, the
                                // OutOfMemoryError reaches the outer catch, which closes the file
                                // and rethrows.
                                data = new byte[ti.recordLength + 38];
                            } catch (OutOfMemoryError e) {
                                System.gc();
                                System.gc();
                                try {
                                    Thread.sleep(250);
                                } catch (Exception ex) {};
                                data = new byte[ti.recordLength + 38];
                            }
                            int l = ti.recordLength;
                            Utils.writeInt(Tile.a, data, 0);
                            
                            Utils.writeShort(1, data, 4);
                            
                            Utils.writeShort(1, data, 6);
                            // Bytes 8 to 23 of the built header are zero.
                            System.arraycopy(
                                new byte[] {
                                    0,0,0,0,0,0,0,0,
                                    0,0,0,0,0,0,0,0
                                }, 
                                0, 
                                data, 
                                8, 
                                16
                            );
                            
                            // Uses the static currentVersion, which the version check above may
                            // have lowered while reading this very file.
                            Utils.writeShort(TileCache.currentVersion, data, 24);
                            
                            Utils.writeInt(0, data, 26);
                            
                            Utils.writeInt(1, data, 30);
                            
                            Utils.writeInt(l, data, 34);
                            
                            // Read data
                            int offset = 0;
                            // read may return fewer bytes than asked, so this loops until all
                            // recordLength bytes are in.
                            while (offset + 38 < data.length) {
                                int bytesRead = raf.read(
                                    data, offset + 38, data.length - offset - 38
                                );
                                
                                // A record shorter than its index entry says ends the whole call,
                                // and tiles not yet reached keep no data.
                                if (bytesRead == -1) {
                                    // was not able to read data length as
                                    // promised by tile header
                                    
                                    try {
                                        raf.close();
                                    } catch (Exception e) {}

                                    return tileRequests;
                                }

                                offset = offset + bytesRead;
                            }

                            ti.setData(data);
                        }
                    }//n

                    try {
                        raf.close();
                    } catch (Exception e) {}
                }

                continue;
                
            } catch (Throwable e) {
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e1) {}
                }
                throw e;
            }
        }

        return tileRequests;
    }

    /** Tiles that have come for saving but not yet saved. */
    private final ArrayList pendingTiles = new ArrayList();
    /** Tiles that have requests but have no loaded data -- the worker thread
     *  takes them from the cache. */
    private final ArrayList requestedTiles = new ArrayList();

    /** When set, queued tiles are not saved. */
    private volatile boolean forcePauseEnabled;

    /** Hex digits in the form of a char table, for conversion in hex-strings. */
    private static final char[] hexDigits = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 
        'f'
    };

    /** 
     * Cache root, ending with "yandexmaps" and a separator.
     */
    private String basePath = "";

    /** The file separator.  {@link File#separatorChar} character is used. */
    private final char separator;

    /**
     * Stop the worker thread. This might take some time depending on what
     * action it's currently up to.
     * @param synch Set this to <code>true</code> if need to know when the
     *              thread stops.
     * @return Reference to the thread object, null if the thread wasn't
     *         running.
     */
    public Thread stopThread(boolean synch) {
        Thread tr;
        synchronized (threadLock) {
            tr = worker;
            needsErase = false;
            // A synchronous stop, or a stop during an erase, clears worker so the loop ends at its
            // next check and the erase is cut short. Otherwise finishing lets the worker pass one
            // more save step before it leaves.
            if (synch || pendingErase) {
                worker = null;
                stopping = true;
            } else {
                finishing = true;
            }
            if (pendingErase) {
                pendingErase = false;
                eraseAborted = true;
            }
            // Wakes a worker blocked in wait so it sees the new flags; wakeRequested keeps a worker
            // that has not reached wait yet from waiting.
            wakeRequested = true;
            threadLock.notifyAll();
        }
        return tr;
    }

    /** Starts the worker thread unless it is already running. */
    private void startThread() {
        // The check is under the lock, so two callers cannot both start a worker. The thread runs
        // at the lowest priority.
        synchronized (threadLock) {
            if (worker != null) {
                return;
            }
            worker = new Thread(this);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
    }

    public void addListener(TileListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(TileListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Queues the tile's data for saving to the cache.
     * @param tile Tile with data.
     * @param listener Listener supplying the API key.
     */
    public void requestTile(Tile tile, TileListener listener) {
    	// Nothing is cached without an API key
    	if(ApiConfig.isYandexHost() && listener.getController().getApiKey()==null)
    		return;

        // Bad tile data
        if (tile.getData() == null || tile.getData().length < 8 || tile.getData().length>=0x10000) {
            return;
        }

        // Illegal tile id
        if (tile.i < 0 || tile.j < 0 || tile.zoom < 0 || tile.zoom >= 24 || tile.i >= (2 << tile.zoom) || tile.j >= (2 << tile.zoom)) {
            return;
        }

        if (!enabled) return;
        
        boolean limpDataHeld = false;
        try {
            limpDataHeld = tile.g() != null;
        } catch (Throwable e1) {
            limpDataHeld = false;
        }
        // A tile with neither g() nor the e flag is not saved.
        if (!limpDataHeld && !tile.e) return;


        synchronized(pendingLock){
            pendingTiles.add(tile);
        }
        // This only starts a worker that is not running. A running worker blocked in wait picks
        // the tile up after wakeUp, requestFlush or another wake.
        startThread();
    }

    /**
     * Queues the tile for loading from the cache; listeners are notified once
     * it is processed.  Tiles already queued are not added twice.
     * @param tile Tile to load.
     * @param listener Listener supplying the API key.
     */
    public void fetchTile(Tile tile, TileListener listener) {
        // && binds tighter than ||: the key check applies only on the Yandex host. In either case
        // the listeners are told at once and nothing is queued.
        if (stopping || ApiConfig.isYandexHost() && listener.getController().getApiKey() == null) {
            notifyListeners(tile);
            return;
        }
        synchronized (pendingLock) {
            int i = tile.i;
            int j = tile.j;
            int zoom = tile.zoom;
            int type = tile.type;
            int size = requestedTiles.size();
            for (int k = 0; k < size; k++) {
                Tile queued = (Tile) requestedTiles.get(k);
                // A tile equal in i, j, zoom and type to a queued one is dropped without a
                // callback of its own.
                if (queued.i == i && queued.j == j && queued.zoom == zoom && queued.type == type) {
                    return;
                }
            }
            requestedTiles.add(tile);
        }
        // As in requestTile, a waiting worker needs wakeUp to see this request.
        startThread();
    }

    /**
     * Loads cached data for each tile from the cache database.
     * @param tiles Tiles to fill.
     */
    public void attachTileData(Tile[] tiles) {
        for (int i = 0; i < tiles.length; i++) {
            Tile tile = tiles[i];
            tile.setData(tileSource.readCache(tile.getId()));
        }
    }

    public char getSeparator() {
        return separator;
    }

    /**
     * Main thread function: loads requested tiles and saves queued ones.
     */
    @Override
    public void run() {

        // Initialize
        try {
        	
            updateBasePath();
            
            for (int i = 0; i < pathPrefixes.length; i++) {

                // One prefix per zoom, "<basePath>cache<sep><zoom><sep>", built at each worker
                // start. loadTiles indexes it by zoom.
                pathPrefixes[i] = (
                    basePath + "cache" + separator + i + separator
                ).toCharArray();
            }
            // Points at the zoom digit of the zoom-0 prefix; the name comparison starts just after
            // it.
            commonPrefixLength = pathPrefixes[0].length - 2;
            
            flushRequested = false;
            enabled = true;
            
            } catch (Throwable e) {
        
            // On an init failure, unsaved tiles are dropped and the worker ends as stopped,
            // answering queued loads without data.
            if (pendingTiles != null) {
                pendingTiles.clear();
            }
            worker = null;
            context = null;
            stopping = true;

            // Answer the requests still queued
            notifyPending();
          return;
        }

        long lastpeek = System.currentTimeMillis();
        
        // Take stuff to load, store stuff to save
        while (worker != null && !stopping)
        {
            // Pick stuff out
            Tile[] tilesToLoad = null;
            Tile[] tilesToSave = null;

            boolean forceSave;
            int tilesRequestedMax = 0;
            synchronized (pendingLock) {
            	
	            // While loads wait, saving is put off until 10 tiles pile up so loads go first.
	            // With no loads, anything pending is saved once 15 seconds have passed since the
	            // last save; for example, 3 pending tiles and a save 20 s ago trigger a save. A
	            // finishing worker saves everything pending before it leaves.
	            if (!requestedTiles.isEmpty()) {
	            	
	                forceSave = true;
	                forceSave = pendingTiles.size() < 10 ? false : forceSave;
	            } else {

	                forceSave = false;
	                forceSave = pendingTiles.size() > 0 && System.currentTimeMillis() - lastpeek > 15 * 1000 ? true : forceSave;
	            }

	            if (forceSave || flushRequested || finishing) {

                    flushRequested = false;
                    // Take in all
                    tilesToSave = new Tile[pendingTiles.size()];
                    pendingTiles.toArray(tilesToSave);
                    pendingTiles.clear();
                }

                // A finishing worker takes no new loads; queued requests are answered by
                // notifyPending at exit.
                if (!finishing) {
                	tilesRequestedMax = requestedTiles.size();
                    if (tilesRequestedMax > 0) {

                        tilesToLoad = new Tile[tilesRequestedMax];
                        requestedTiles.toArray(tilesToLoad);
                        requestedTiles.clear();
                    }
                }
            }
            
            // While forcePauseEnabled is set, the batch already taken from pendingTiles is not
            // saved and lastpeek stays put.
            if (!forcePauseEnabled && tilesToSave != null && tilesToSave.length > 0) {

                try {
                    for (int i = 0; i < tilesToSave.length; i++) {
                    	prepareTile(tilesToSave[i]);
                    }
                } catch (Exception e) {
                    // Keep the thread alive; stop caching
                    enabled = false;
                } catch (Error e) {
                    // Keep the thread alive; stop caching
                    enabled = false;
                }

                lastpeek = System.currentTimeMillis();
            }

            // A finishing worker leaves after the save step, so it never loads.
            if (finishing) break;
            
            if (tilesToLoad != null) {
    
                ArrayList neededTiles = null;
                try {

                    attachTileData(tilesToLoad);

                    // Tiles that have no cached data
                    neededTiles = new ArrayList(tilesToLoad.length);
                    for (int i = 0; i < tilesToLoad.length; i++) {

                        if (tilesToLoad[i].getData() == null 
                        	|| tilesToLoad[i].getData().length == 0) {
                        	
                        	// ParsedTile instances without data are neither marked nor looked up
                        	// in files. Negative coordinates get TiledSurface.c at once, and the
                        	// rest go to the tile files.
                        	if(!(tilesToLoad[i] instanceof ParsedTile)){
	                            tilesToLoad[i].u = true;
	                            if(tilesToLoad[i].i<0 || tilesToLoad[i].j<0)
	                            	tilesToLoad[i].setData(TiledSurface.sentinelBytes);
	                            else
	                            	neededTiles.add(tilesToLoad[i]);
                        	}
                        } else {

                        	tilesToLoad[i].u = false;
                        	tilesToLoad[i].setData(tilesToLoad[i].getData());
                        }
                    }
                    if (neededTiles.size() > 0) loadTiles((Tile[])neededTiles.toArray(new Tile[0]));
                } catch (Exception e) {

                    // Keep the thread alive; stop caching
                    enabled = false;
                } catch (Error e) {
                    // ignored
                }

                // notify listeners!
                for (int i = tilesToLoad.length - 1; i >= 0; i--) {

                	Tile tile = tilesToLoad[i];
                    notifyListeners(tile);
                }
                TileListener.getInstance().getController().notifyRepaint();
            }

            if (needsErase) {
                
                // An erase runs on the worker and is skipped when finishing. The storage check
                // follows it.
                if (!finishing) {
                    eraseAll();
                    selectCacheRoot(storageType);
                }
            }

            // Wait until new tiles appear, or at most 15 seconds so the save rule above can fire
            if (!stopping && !finishing) {
                synchronized (threadLock) {

                    // wakeRequested is set under the same lock, so a wake that comes before wait
                    // is not lost. It is cleared after every pass.
                    if (!wakeRequested && !needsErase) {
                        try {

                            threadLock.wait(15 * 1000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        
                        // Sleep skipped (an event has occured!)
                        Thread.yield();
                    }
                    wakeRequested = false;
                }
            }
        }

        // Clear what we got
        if (pendingTiles != null) {
            pendingTiles.clear();
        }

        worker = null;
        stopping = true;
        finishing = false;

        // Answer the requests still queued
        notifyPending();
    }

    /**
     * Relative path of this locale's cache folder.
     * @return Path relative to the cache root.
     */
    private String getLocaleDir() {

        // The last folder is "100" or "200" depending on Tile.j().
        return "data/cache/"+locale+"/"+(!Tile.j()?"100":"200");
    };

    /**
     * Path of this locale's cache folder.
     */
    public String getCachePath() {
        if (basePath == null || basePath.equals("")) {
            updateBasePath();
        }
        return basePath + getLocaleDir();
    }
    
    /**
     * Sets the base path to the cache root for the current storage type,
     * unless it is already set.
     */
    public void updateBasePath() {
        
        synchronized (this) {
            
            String storagePath = null;
            // Without mounted external storage, the app's private "yandexmaps" folder is used, or
            // "./" when context is null, which becomes "/./yandexmaps/".
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if(context != null)
                    storagePath = context.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath();
            }else{
                if(storageType != TYPE_EXTERNAL) {
                    storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                } else {
                    storagePath = "/sdcard/external_sd";
                }
            }
            storagePath = (storagePath != null) ? storagePath : "./";
            storagePath = buildCacheRoot(storagePath);
            // basePath is set only while it is empty: the first time and after setExternal. Other
            // calls compute a path but keep the old one.
            if (basePath.equals("")) basePath = storagePath;
        }
    }

    public volatile boolean enabled;

    private void eraseAll() {
        
        // Cleared first so the same request does not erase twice. An eraseAborted set by a stop or
        // an earlier failure makes this return without deleting.
        needsErase = false;
        
        eraseProgress = 0;
        if (eraseAborted) return;

        try {
            
            // Get list of files:
            String cacheRoot = null;
            String path;
            ArrayList files = new ArrayList();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if(storageType != TYPE_EXTERNAL)
                    cacheRoot = buildCacheRoot(Environment.getExternalStorageDirectory().getAbsolutePath());
                else
                    cacheRoot = buildCacheRoot("/sdcard/external_sd");
                path = cacheRoot + "cache" + separator;
                collectFiles(path, files, false);
                path = cacheRoot + getLocaleDir() + separator;
                collectFiles(path, files, false);
                
            }

            if(context!=null) {
                String internalRoot = buildCacheRoot(context.getDir("yandexmaps", Context.MODE_PRIVATE).getAbsolutePath());
                path = internalRoot + "cache" + separator;
                collectFiles(path, files, false);
                path = internalRoot + getLocaleDir() + separator;
                collectFiles(path, files, false);
            }
            
            // Listing counts as the first 10 percent, and deletion fills 10 to 100. With 50 files,
            // progress after the file at index 25 is 10 + 25*90/50 = 55.
            eraseProgress = 10;
            int size = files.size();
            
            for (int i = 0; i < size; i++) {

                StringPair item = (StringPair) files.get(i);

                if (eraseAborted) return;
                try {
                    File toDelete = new File(
                        item.folder + separator + item.fileName
                    );
                    boolean deleted = toDelete.delete();
                    // A failed delete marks the erase aborted, and the loop returns before the
                    // next file.
                    if (!deleted) {
                        String failMessage = "eraseAllSynchro() failed to delete '" +
                            item.folder + "'+'" + item.fileName + "'";

                        eraseProgress = 100;
                        eraseAborted = true;
                    }
                } catch (Exception e) {
                    String failMessage = "eraseAllSynchro() failed to delete '" +
                        item.folder + "'+'" + item.fileName + "' coz " + e;

                    eraseProgress = 100;
                    eraseAborted = true;
                }
                
                eraseProgress = 10 + i * 90 / size;
            }
            

            // The emptied folders are removed afterwards.
            File directory = new File(cacheRoot + "cache");

            deleteDirectory(directory.getAbsolutePath());
            directory = new File(cacheRoot + "data" + separator + "cache");

            deleteDirectory(directory.getAbsolutePath());
            
            eraseProgress = 100;
            pendingErase = false;
            
        } catch (Throwable e) {
            eraseProgress = 100;
            eraseAborted = true;
            return;
        }
    }

    
    private void notifyPending() {

        synchronized (pendingLock) {
            if (requestedTiles != null && !requestedTiles.isEmpty()) {
                for (int i = 0; i < requestedTiles.size(); i++) {
                    Tile ptile = (Tile) requestedTiles.get(i);
                    notifyListeners(ptile);
                }
            }
        }
    }

    /**
     * Requests the worker thread to save all pending tiles.
     */
    public void requestFlush() {

        synchronized (threadLock) {
            flushRequested = true;
            wakeRequested = true;
            threadLock.notifyAll();
        }
    }
    
    /**
     * Request the current worker thread to wake up and process things just
     * added to a queue.
     */
    public void wakeUp() {

        synchronized (threadLock) {
            wakeRequested = true;
            threadLock.notifyAll();
        }
    }

    public void selectCacheRoot(int storageType) {

        String path = null;

        switch (storageType) {
            case TYPE_INTERNAL:
                path = "/tmp/cache/" + locale + "/" + (!Tile.j() ? "100" : "200");
                break;
            case TYPE_EXTERNAL:
                File file = new File("/sdcard/external_sd/yandexmaps/data/");
                if (!file.exists())
                    file.mkdirs();
                path = "/removable/cache/" + locale + "/" + (!Tile.j() ? "100" : "200");
                break;
            default:
                String failMessage = "invalid parameter: " + storageType;
        }

        // path only decides whether ensureStorage runs; an unknown type does nothing.
        if (path != null)
            ensureStorage();

    }

    /**
     * Set version of extra data about tiles.
     * @param ver Version to start using.
     * @param force Marks the change as forced.
     */
    public void setVersion(int ver, boolean force) {
        
        currentVersion = ver;
        // Keeps the header's version bytes in step with currentVersion. Both are static, so all
        // instances share them.
        Utils.writeShort(currentVersion, magicHeader, 4);
        // forceFlag stays set until reset.
        forceFlag = forceFlag | force;
    }

    /** Saves the tile's data to the cache database. */
	public void prepareTile(final Tile theTile) {


        String tileInfo = theTile + " " + theTile.getId()+ " " + theTile.recordLength;
        tileSource.writeCache(theTile.getId(), theTile.getData());
    }

    public void ensureStorage() {

        hasWritePermission();
    }
    public boolean hasWritePermission(){
        // Needs a non-null context.
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    public void setExternal(boolean v) {

        if (externalEnabled == v) return;
        externalEnabled = v;
        storageType = v ? TYPE_EXTERNAL : TYPE_INTERNAL;

        // The worker is stopped synchronously before the root and state are reset. A later request
        // starts a new one, which takes the cache root of the new storage type.
        Thread stopped = stopThread(true);
        try {
            if (stopped != null) stopped.join();
        } catch (InterruptedException e) {
        }
        basePath = "";
        selectCacheRoot(storageType);
        reset();

    }

    public void reset() {

        enabled = true;
        stopping = false;
        wakeRequested = false;
        flushRequested = false;
        // Queued saves and loads are dropped without any listener call.
        pendingTiles.clear();
        requestedTiles.clear();

        // pre-calculate the number of digits per tile number
        for (int i = 0; i < 24; i++) {
            // m = 4^(i+1) = (2 << i)^2, and len counts the factors of 256 needed to reach it. Zoom
            // 0 gives 1, zoom 8 (2^18) gives 3 and zoom 12 (2^26) gives 4.
            long m = 4;
            m = m << (i << 1);
            long tmp = 1;
            int len = 0;
            while (tmp < m) {
                tmp = tmp << (8);
                len++;
            }

            zoomDigitCounts[i] = len;
        }
        finishing = false;
        forceFlag = false;
       // targetVersion only ever raises the version.
       if (targetVersion > currentVersion) setVersion(targetVersion, true);
    }
}
