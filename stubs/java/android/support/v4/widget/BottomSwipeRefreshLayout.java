package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for the support-package layout that loads more at the end of a list, under the
 * single-letter names the screens use: pulling up while its content is at its end calls the
 * listener's a(); a spinner at the bottom shows while that refresh runs (field b).
 */
public class BottomSwipeRefreshLayout extends FrameLayout {
    /** Told when the user pulls up at the end. */
    public interface a {
        void a();
    }

    /** True while the bottom refresh runs. */
    public boolean b;
    private final ProgressBar spinner;
    private a listener;
    private float downY = -1;

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    public void setOnBottomRefreshListener(a listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        b = refreshing;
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
                && downY - event.getY() > getHeight() / 4f && !b) {
            downY = -1;
            setRefreshing(true);
            if (listener != null) {
                listener.a();
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
