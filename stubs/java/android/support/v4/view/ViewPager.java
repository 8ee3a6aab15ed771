package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's ViewPager: so far only what WebViewPager calls, the
 * inflating constructor and the check whether a view under a drag can still scroll it.
 */
public class ViewPager extends FrameLayout {
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the view (when checkV), or a child of it under (x, y), can scroll horizontally by -dx. */
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int left = x + v.getScrollX();
            int top = y + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (left >= child.getLeft() && left < child.getRight() && top >= child.getTop() && top < child.getBottom()
                        && canScroll(child, true, dx, left - child.getLeft(), top - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && v.canScrollHorizontally(-dx);
    }
}
