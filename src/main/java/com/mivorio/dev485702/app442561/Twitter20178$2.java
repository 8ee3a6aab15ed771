package com.mivorio.dev485702.app442561;

import android.support.v4.widget.SwipeRefreshLayout;

final class Twitter20178$2 implements SwipeRefreshLayout.OnRefreshListener {
    final Twitter20178 activity;

    Twitter20178$2(final Twitter20178 activity) {
        this.activity = activity;
    }

    @Override
    public final void onRefresh() {
        // A swipe gesture runs the same guarded newer-tweets load as the menu refresh item.
        activity.refreshNewer();
    }
}
