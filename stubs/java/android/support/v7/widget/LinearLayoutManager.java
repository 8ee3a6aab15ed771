package android.support.v7.widget;

import android.content.Context;
import android.widget.GridView;

/** Stand-in for the support library's LinearLayoutManager: the rows in one column. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : grid().getFirstVisiblePosition();
    }

    /** The first row whose top is not scrolled off. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || grid().getChildCount() == 0) {
            return RecyclerView.NO_POSITION;
        }
        GridView grid = grid();
        int first = grid.getFirstVisiblePosition();
        return grid.getChildAt(0).getTop() >= grid.getPaddingTop() ? first : first + 1;
    }
}
