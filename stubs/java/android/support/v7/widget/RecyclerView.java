package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Stand-in for the support library's RecyclerView: a GridView inside lays out, recycles and
 * scrolls the adapter's rows (one column for a LinearLayoutManager, the span count for a
 * GridLayoutManager); the rows are made and bound through the adapter's view holders.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;
    private final GridView grid;
    private Adapter adapter;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private int lastFirstPosition;
    private int lastFirstTop;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        grid = new GridView(context);
        grid.setNumColumns(1);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                    listener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
                // When the first visible row changes, dy is only its sign (1 or -1), unlike the
                // support library, which reports the pixels scrolled.
                int dy = firstVisibleItem == lastFirstPosition ? lastFirstTop - top : Integer.signum(firstVisibleItem - lastFirstPosition);
                lastFirstPosition = firstVisibleItem;
                lastFirstTop = top;
                for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                    listener.onScrolled(RecyclerView.this, 0, dy);
                }
            }
        });
        addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        grid.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return grid.canScrollVertically(direction);
    }

    /** Replaces the adapter; the rows of the old one are dropped either way. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
        grid.setNumColumns(layoutManager.getSpanCount());
    }

    /**
     * The grid spaces its rows by the decoration's offsets of the first row, taken for every row:
     * two neighbours' facing offsets make the gap between them, the outer ones the grid's padding.
     */
    public void addItemDecoration(ItemDecoration decoration) {
        Rect offsets = new Rect();
        // Offsets are asked for once, for position 0, and a second decoration replaces the first's
        // spacing; the support library asks every decoration for every child at each layout and
        // adds their offsets up.
        decoration.getItemOffsets(offsets, 0, this);
        grid.setHorizontalSpacing(offsets.left + offsets.right);
        grid.setVerticalSpacing(offsets.top + offsets.bottom);
        grid.setPadding(offsets.left, offsets.top, offsets.right, offsets.bottom);
    }

    /** Every row is measured by the grid, whatever the adapter's contents. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void smoothScrollBy(int dx, int dy) {
        // dx is ignored and the scroll takes 250 ms; the support library's smoothScrollBy scrolls
        // along both axes.
        grid.smoothScrollBy(dy, 250);
    }

    /** Bridges the adapter's view holders to the grid. */
    private static final class RowAdapter extends BaseAdapter {
        private final Adapter adapter;
        private final WeakHashMap<View, ViewHolder> holders = new WeakHashMap<>();

        RowAdapter(final Adapter adapter) {
            this.adapter = adapter;
            adapter.rowAdapters.add(this);
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return -1;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // viewType is always 0, as this stub has no getItemViewType, unlike the support
                // library's Adapter.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<BaseAdapter> rowAdapters = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (BaseAdapter rowAdapter : rowAdapters) {
                rowAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** How the rows are arranged; the positions it reports are those the grid shows. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        int getSpanCount() {
            return 1;
        }

        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.grid.getChildCount();
        }

        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }

        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.grid.setSelection(position);
            }
        }

        GridView grid() {
            return recyclerView.grid;
        }
    }

    /** Space (or drawing) around the rows. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
