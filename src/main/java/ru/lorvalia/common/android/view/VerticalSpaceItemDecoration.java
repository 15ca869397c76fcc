/*
 * Adds a fixed gap below RecyclerView items, optionally skipping the last adapter item; the
 * one-argument constructor includes it.
 */
package ru.lorvalia.common.android.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;
    private final boolean addToLastItem;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this(verticalSpaceHeight, true);
    }

    public VerticalSpaceItemDecoration(int verticalSpaceHeight, boolean addToLastItem) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        this.addToLastItem = addToLastItem;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, with 5 items and addToLastItem false, positions 0 to 3 get the gap and
        // position 4 does not.
        if (addToLastItem || (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
