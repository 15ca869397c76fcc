package ru.yandex;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * LRU-style cache of tiles keyed by long id. first holds the most recently put or touched tile,
 * and evictions take from last. count is the list length, and index maps keys to tiles.
 */
public final class TileLruCache {
    private final int maxTotalSize;
    private int capacity;
    private final int disposeBatch;
    private final TileHashMap index;
    private int count;
    private Tile first, last;
    /**
     * This is static, so all TileLruCache instances share one counter, and each constructor resets
     * it to 0.
     */
    public static volatile int totalSize;

    public TileLruCache(int maxTotalSize, int capacity) {
        this.index = new TileHashMap(capacity);
        this.capacity = capacity;
        this.maxTotalSize = maxTotalSize;
        // The batch is one sixth of maxTotalSize and at least 1. For example, maxTotalSize 30
        // gives 5, and anything under 6 gives 1.
        this.disposeBatch = Math.max((maxTotalSize / 6), 1);
        totalSize = 0;
        count = 0;
    }

    /*
     * Проверяет и удаляет лишние объекты из кеша.
     */
    private void trimTo(int maxCount) {
        synchronized (this) {
            // A negative limit is treated as 0. At 0 the index and both list ends are also cleared
            // outright.
            if (maxCount < 0) {
                maxCount = 0;
            }
            while (count > maxCount) {
                evictLast();
            }
            if (maxCount == 0) {
                this.index.clear();
                this.last = null;
                this.first = null;
            }
        }
    }

    /**
     * Удаляет последний элемент и освобождает его данные, если они есть
     */
    private void evictLast() {
        synchronized (this) {
            // Callers only call this while count is above a non-negative limit, so last is
            // non-null here.
            Tile victim;
            victim = removeLast();
            if (victim.k() != null) {
                victim.d();
            }
            index.remove(victim.getId());
        }
    }

    /**
     * Удаляет последний элемент
     */
    private Tile removeLast() {
        synchronized (this) {
            Tile result = this.last;
            if (result != null) {
                count--;
                result.next = null;
                Tile prev = result.prev;
                result.prev = null;
                if (prev != null) {
                    prev.next = null;
                    this.last = prev;
                } else {
                    this.last = this.first;
                }
            }
            return result;
        }
    }

    /**
     * Добавляет элемент в начало
     */
    private void pushFront(Tile pushed) {
        synchronized (this) {
            count++;
            if (first == null) {  
                first = last = pushed;
                pushed.prev = null;
                pushed.next = null;
            } else {
                first.prev = pushed;
                pushed.prev = null;
                pushed.next = first;
                first = pushed;
            }
        }
    }

    /**
     * Переносит элемент в начало
     */
    private void moveToFront(Tile moved) {
        synchronized (this) {
            if (moved == first) {
                /* NOTHING */
            } else if (moved == last) {
                this.last = moved.prev;
                this.last.next = null;
                moved.prev = null;
                moved.next = first;
                this.first.prev = moved;
                this.first = moved;
            } else {
                moved.prev.next = moved.next;
                moved.next.prev = moved.prev;
                moved.prev = null;
                moved.next = null;

                if (first == null) {
                    first = last = moved;
                    moved.prev = null;
                    moved.next = null;
                } else {
                    first.prev = moved;
                    moved.prev = null;
                    moved.next = first;
                    first = moved;
                }
            }
        }
    }

/*-------------------------------------------[ Retrieving entries ]---------------------------------------------*/

    /**
     * Получить объект из кэша.
     *
     * @param keyId ключ
     * @return объект
     */
    public Tile get(long keyId) {
        synchronized (this) {
            final Tile hit = this.index.get(keyId);
            // With capacity 0 or less, the lookup result is returned without any reordering.
            if (hit != null && capacity > 0) {
                if (!index.contains(keyId)) {
                    pushFront(hit);
                    index.put(keyId, hit);
                    if (count > capacity) {
                        evictLast();
                    }
                } else {
                    // A hit becomes first, so it is the last candidate for eviction.
                    moveToFront(hit);
                }
            }
            return hit;
        }
    }

    /*
     * Освобождает данные не более чем disposeBatch тайлов, начиная с конца списка.
     */
    public void releaseUnused() {
        synchronized (this) {
            Tile cursor = last;
            // Only tiles whose data is actually released use up the batch. Tiles with w set or
            // with a null k() are passed over.
            int number = disposeBatch;
            while (number > 0 && cursor != null) {
                if (cursor.k() != null && !cursor.w) {
                    cursor.d();
                    --number;
                }
                cursor = cursor.prev;
            }
        }
    }

/*-------------------------------------------[ Adding entries ]---------------------------------------------*/

    /**
     * Добавляет объект в кэш.
     *
     * @param keyId ключ объекта
     * @param newEntry новый объект
     */
    public void put(long keyId, Tile newEntry) {
        synchronized (this) {
            // If the key already exists, the old tile stays and the new entry is not stored. count
            // can exceed capacity by one only until the single eviction below.
            if (capacity > 0 && !index.contains(keyId)) {
                pushFront(newEntry);
                index.put(keyId, newEntry);
                if (count > capacity)
                    evictLast();
            }
        }
    }

/*-------------------------------------------[ Removing entries ]---------------------------------------------*/

    /**
     * Переносит объект в начало, если он есть в кэше.
     *
     * @param tile объект
     */
    public void remove(Tile tile) {
        synchronized (this) {
            if (capacity > 0) {
                if (index.contains(tile.getId()))
                    moveToFront(tile);
            }
        }
    }

/*--------------------------------------------[ Iteration ]-----------------------------------------------------*/

    /**
     * Passes the listener to every cached tile, from first to last.
     *
     * @param renderListener listener that should be passed
     */
    public void notifyRenderListeners(TileRenderListener renderListener) {
        synchronized (this) {
            for (Tile tile = this.first; tile != null; tile = tile.next) {
                tile.b(renderListener);
            }
        }
    }

/*-------------------------------------------[ Miscellaneous ]---------------------------------------------*/

    /**
     * Clears the cache contents.
     */
    void reset() {
        // Trimming to 0 empties both the list and the index, and capacity itself is unchanged.
        int lastCapacity = capacity;
        trimTo(0);  // reset contents
        trimTo(lastCapacity);
    }

    public void onTileAcquired(Tile tile) {
        synchronized (this) {
            // Only tiles indexed under their getId() key change totalSize. For example, with
            // maxTotalSize 10 and totalSize 10, the test 10 > 10 fails and totalSize becomes 11.
            // The next call sees 11 > 10 and releases a batch.
            if (this.index.contains(tile.getId())) {
                // the counter is compared before it is incremented, under the class lock that
                // guards the counter all instances share
                boolean over;
                synchronized (TileLruCache.class) {
                    over = totalSize++ > maxTotalSize;
                }
                if (over) {
                    releaseUnused();
                }
            }
        }
    }

    public void onTileReleased(Tile tile) {
        synchronized (this) {
            // This mirrors onTileAcquired: only indexed tiles decrement the shared counter.
            if (this.index.contains(tile.getId())) {
                synchronized (TileLruCache.class) {
                    totalSize--;
                }
            }
        }
    }

}
