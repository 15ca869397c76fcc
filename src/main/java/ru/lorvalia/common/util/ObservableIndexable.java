/*
 * Adds observer registration to Indexable; observers receive onInvalidated and onChanged
 * notifications.
 */
package ru.lorvalia.common.util;

public interface ObservableIndexable<T> extends Indexable<T> {

    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    interface Observer {

        void onInvalidated();

        void onChanged();
    }

}
