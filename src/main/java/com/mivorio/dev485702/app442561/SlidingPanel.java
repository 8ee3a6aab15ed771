package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A panel at the bottom of its parent that slides down out of sight or up into sight. */
public class SlidingPanel extends LinearLayout {
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows or hides the panel, sliding it when animate is set. */
    public void setPanelVisible(final boolean visible, boolean animate) {
        // A cancelled slide never runs its end action, so it can't undo the state set here.
        animate().cancel();
        // Height 0 means the panel is not laid out yet, and there is no distance to slide.
        if (!animate || getHeight() == 0) {
            setTranslationY(0);
            setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        if (visible && getVisibility() != View.VISIBLE) {
            // Starts one full height down, so it slides up into place.
            setTranslationY(getHeight());
            setVisibility(View.VISIBLE);
        }
        animate().translationY(visible ? 0 : getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
