package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the support-package layout that loads more at the end of a list: pulling up while
 * its content is at its end calls the listener's onBottomRefresh(); a spinner at the bottom shows
 * while that refresh runs (field refreshing).
 */
public class BottomSwipeRefreshLayout extends FrameLayout {
    /** Told when the user pulls up at the end. */
    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /** True while the bottom refresh runs. */
    public boolean refreshing;
    private final ProgressBar spinner;
    private OnBottomRefreshListener listener;
    private float downY = -1;

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshing) {
            spinner.bringToFront();
        }
    }

    /** Scrolls as its content does, so a pull-down layout around it sees whether the list is at its top. */
    @Override
    public boolean canScrollVertically(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner && getChildAt(i).canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = canScrollVertically(1) ? -1 : event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && downY >= 0
                && downY - event.getY() > getHeight() / 4f && !refreshing) {
            downY = -1;
            setRefreshing(true);
            if (listener != null) {
                listener.onBottomRefresh();
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
