/*
 * Presents a Cursor as an indexed, iterable and observable sequence of T, reading each row through
 * a supplied Reader after moving the cursor to it. Each Observer is adapted to a DataSetObserver
 * registered on the cursor, and observerMap keeps each pairing so removeObserver can unregister
 * the matching one. get and the iterator share the cursor position, so interleaving them moves the
 * same row pointer.
 */
package ru.lorvalia.common.android;

import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.lorvalia.common.util.ObservableIndexable;

/**
 * Обертка над курсором для использования его в RecyclerViewAdapter
 *
 * @param <T> тип объекта
 */
public class CursorIndexable<T> implements ObservableIndexable<T> {
    private final Cursor cursor;
    private final Reader<T> reader;
    /**
     * Adding the same observer twice keeps only the second adapter in the map, so removeObserver
     * unregisters only that one.
     */
    private final Map<Observer, DataSetObserver> observerMap = new HashMap<>();

    public CursorIndexable(Cursor cursor, Reader<T> reader) {
        this.cursor = cursor;
        this.reader = reader;
    }

    @Override
    public void addObserver(final Observer observer) {
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                observer.onChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                observer.onInvalidated();
            }
        };
        cursor.registerDataSetObserver(dataSetObserver);
        observerMap.put(observer, dataSetObserver);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        cursor.close();
    }

    @Override
    public T get(int index) throws IndexOutOfBoundsException {
        // moveToPosition returns false for any index outside 0 to getCount()-1, and that case
        // becomes IndexOutOfBoundsException.
        if (! cursor.moveToPosition(index)) {
            throw new IndexOutOfBoundsException("Illegal position");
        } else {
            return reader.read(cursor);
        }
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                // hasNext reads the current cursor position, not a separate counter, so iteration
                // continues from wherever get or an earlier iterator left the cursor. A fresh
                // cursor at -1 starts at row 0, and an empty cursor reports isAfterLast, so it
                // yields nothing.
                return !(cursor.isLast() || cursor.isAfterLast());
            }

            @Override
            public T next() {
                cursor.moveToNext();
                return reader.read(cursor);
            }

            @Override
            public void remove() {
            }
        };
    }

    @Override
    public void removeObserver(final Observer observer) {
        cursor.unregisterDataSetObserver(observerMap.remove(observer));
    }

    /**
     * Called with the cursor already moved to the wanted row.
     */
    public interface Reader<T> {
        public T read(Cursor cursor);
    }
}
