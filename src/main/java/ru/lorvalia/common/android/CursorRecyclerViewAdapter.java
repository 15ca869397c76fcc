package ru.lorvalia.common.android;

import android.support.v7.widget.RecyclerView;

import ru.lorvalia.common.util.Indexable;
import ru.lorvalia.common.util.ObservableIndexable;

/**
 * Адаптер для RecyclerView, работающий на базе Индексируемой коллекции
 *
 * @param <T> тип объекта, содержащегося в коллекции
 * @param <VH> тип ViewHolder
 */
public abstract class CursorRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * May be null, in which case the adapter shows no items.
     */
    private ObservableIndexable<T> indexable;
    private ObservableIndexable.Observer observer;

    public CursorRecyclerViewAdapter() {
        this(null);
    }

    public CursorRecyclerViewAdapter(ObservableIndexable<T> indexable) {
        this.indexable = indexable;
        this.observer = new CursorObserver();
        if (this.indexable != null) {
            this.indexable.addObserver(observer);
        }
    }

    /**
     * Сменить объект, реализующий ObservableIndexable для получения элементов коллекции
     *
     * @param indexable новая индексируемая коллекция данных
     */
    public void changeIndexable(ObservableIndexable<T> indexable) {
        swapIndexable(indexable);
    }

    @Override
    public int getItemCount() {
        if (indexable != null) {
            return indexable.getCount();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Expects a non-null indexable. RecyclerView binds only positions below getItemCount,
        // which is 0 when it is null.
        onBindViewHolder(holder, position, indexable.get(position));
    }

    public abstract void onBindViewHolder(VH holder, int position, T item);

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Stable ids are always turned on, whatever argument is passed.
        super.setHasStableIds(true);
    }

    /**
     * Заменить Индексируемую коллекцию данных
     *
     * @param indexable Индексируемая коллекция данных
     * @return прежняя Индексируемая коллекция данных или null, если замена не была выполнена
     */
    public Indexable<T> swapIndexable(ObservableIndexable<T> indexable) {
        // Элементы не изменились
        if (indexable == this.indexable) {
            // The same instance is not re-observed and triggers no refresh.
            return null;
        }

        ObservableIndexable<T> oldIndexable = this.indexable;
        if (oldIndexable != null && observer != null) {
            // The observer moves from the old collection to the new one, so only the current
            // collection drives refreshes. The old one is returned, not closed.
            oldIndexable.removeObserver(observer);
        }
        this.indexable = indexable;
        if (this.indexable != null && observer != null) {
            indexable.addObserver(observer);
        }
        this.notifyDataSetChanged();
        return oldIndexable;
    }

    /**
     * Both a change and an invalidation cause a full rebind.
     */
    private class CursorObserver implements ObservableIndexable.Observer {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    }
}
