package com.mivorio.dev485702.app442561;

import android.support.v7.widget.RecyclerView;

final class Twitter20178$1 extends RecyclerView.OnScrollListener {
    final Twitter20178 activity;

    Twitter20178$1(final Twitter20178 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);
        final int childCount = activity.layoutManager.getChildCount();
        final int itemCount = activity.layoutManager.getItemCount();
        final int findFirstVisibleItemPosition = activity.layoutManager.findFirstVisibleItemPosition();
        // Load older tweets once the end of the list is visible
        if (!activity.loading && childCount + findFirstVisibleItemPosition >= itemCount) {
            activity.loadOlder();
        }
    }
}
