package com.mivorio.dev485702.app442561;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen whose layout holds a list of items (R.id.recycler): a grid whose columns come from the
 * getLayout* hooks, spaced by the getDecoration* hooks, showing createAdapter's rows.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    /** An adapter whose rows come from a cursor. */
    public interface CursorAdapter {
        void swapCursor(Cursor cursor);
    }

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    /** Binds an item to the views of the adapter's row layout. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** 0: cards or list rows; 1: a photo grid. */
    protected abstract int getLayoutStyle();

    /** The columns the grid aims at. */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    /** The narrowest column, in dp. */
    protected abstract float getLayoutMinSpanSize();

    /** The widest column, in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /** 1: the items are spaced by getDecorationSize; otherwise they touch. */
    protected abstract int getDecorationType();

    /** The space between two items, in dp. */
    protected abstract float getDecorationSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getColumns()));
        if (getDecorationType() == 1) {
            // Half the gap on every side puts neighbours a whole gap apart. 8 dp at density 2
            // gives 8 px per side, 16 px between items and 8 px at the edges.
            final int halfGap = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                    outRect.set(halfGap, halfGap, halfGap, halfGap);
                }
            });
        }
        // swapCursor casts this adapter to CursorAdapter, so createAdapter must return one if
        // swapCursor is used.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The aimed-at columns, as far as the screen's width gives each at least the narrowest width
     * (and at most the widest), and no more than the orientation allows.
     */
    private int getColumns() {
        // Example: 600 dp wide, narrowest 150, portrait limit 3, widest 250, aim 2. most = min(4,
        // 3) = 3, least = ceil(2.4) = 3, result 3.
        Configuration configuration = getResources().getConfiguration();
        int width = configuration.screenWidthDp;
        int most = Math.min((int) (width / getLayoutMinSpanSize()),
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        int least = getLayoutMaxSpanSize() > 0 ? (int) Math.ceil(width / getLayoutMaxSpanSize()) : 1;
        // least overrides the aim, and most overrides both. Never fewer than 1, even on a screen
        // narrower than one column.
        return Math.max(1, Math.min(Math.max(getLayoutColumns(), least), most));
    }

    /** Shows the cursor's items (null: none). */
    public void swapCursor(Cursor cursor) {
        ((CursorAdapter) adapter).swapCursor(cursor);
    }
}
