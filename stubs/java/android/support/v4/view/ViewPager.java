/*
 * Pages follow the finger through scrollTo and settle through a ValueAnimator, with no velocity
 * tracking or edge glow as in the support library's ViewPager.
 */
package android.support.v4.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the support library's ViewPager: shows its adapter's pages side by side, one page
 * wide each, keeps the pages within the offscreen limit of the current one alive, and turns the
 * page when a horizontal drag that no child can scroll goes a quarter page or further.
 */
public class ViewPager extends ViewGroup {
    /** The page listener: told of drag state changes, of the scroll position while scrolling and of a new page. */
    public interface OnPageChangeListener {
        void onPageScrollStateChanged(int state);

        /**
         * There is no positionOffsetPixels argument here, unlike the support library's
         * onPageScrolled(int, float, int).
         */
        void onPageScrolled(int position, float positionOffset);

        void onPageSelected(int position);
    }

    /**
     * These states are private here, while the support library exposes them as public ViewPager
     * constants.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    /** A live page: the adapter's object for it and its position. */
    private static final class Page {
        final Object object;
        final int position;

        Page(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private final int touchSlop;
    private PagerAdapter adapter;
    private OnPageChangeListener listener;
    private int currentItem;
    private int offscreenPageLimit = 1;
    private int pageMargin;
    private boolean dragging;
    private ValueAnimator settle;
    private float downX;
    private float downY;
    private float lastX;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A null adapter throws a NullPointerException here, whereas the support library accepts null
     * and clears the pages.
     */
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        adapter.pager = this;
        dataSetChanged();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setPageMargin(int margin) {
        pageMargin = margin;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Shows the page at the position, scrolling there smoothly or at once; tells the listener when the page changes. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        populate();
        int target = item * pageWidth();
        if (smoothScroll && getScrollX() != target) {
            setScrollState(SCROLL_STATE_SETTLING);
            settle = ValueAnimator.ofInt(getScrollX(), target);
            settle.addUpdateListener(animation -> {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
                if (animation.getAnimatedFraction() == 1) {
                    setScrollState(SCROLL_STATE_IDLE);
                }
            });
            settle.start();
        } else {
            scrollTo(target, 0);
        }
        if (changed && listener != null) {
            listener.onPageSelected(item);
        }
    }

    void dataSetChanged() {
        // Every page is destroyed and recreated, since this stub has no getItemPosition; the
        // support library keeps pages whose getItemPosition is POSITION_UNCHANGED, its default.
        for (Page page : pages) {
            adapter.destroyItem(this, page.position, page.object);
        }
        pages.clear();
        currentItem = Math.max(0, Math.min(currentItem, adapter.getCount() - 1));
        populate();
    }

    /** Makes the pages within the offscreen limit of the current page and drops the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        int first = currentItem - offscreenPageLimit;
        int last = Math.min(currentItem + offscreenPageLimit, adapter.getCount() - 1);
        adapter.startUpdate(this);
        for (Iterator<Page> it = pages.iterator(); it.hasNext();) {
            Page page = it.next();
            if (page.position < first || page.position > last) {
                adapter.destroyItem(this, page.position, page.object);
                it.remove();
            }
        }
        for (int position = Math.max(0, first); position <= last; position++) {
            if (itemAt(position) == null) {
                pages.add(new Page(adapter.instantiateItem(this, position), position));
            }
        }
        adapter.setPrimaryItem(this, currentItem, itemAt(currentItem));
        adapter.finishUpdate(this);
        requestLayout();
    }

    private Object itemAt(int position) {
        for (Page page : pages) {
            if (page.position == position) {
                return page.object;
            }
        }
        return null;
    }

    private int pageWidth() {
        return getWidth() + pageMargin;
    }

    private void setScrollState(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            for (Page page : pages) {
                if (adapter.isViewFromObject(child, page.object)) {
                    int left = page.position * pageWidth();
                    child.layout(left, 0, left + r - l, b - t);
                }
            }
        }
        if (!dragging && (settle == null || !settle.isRunning())) {
            scrollTo(currentItem * pageWidth(), 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null && pageWidth() > 0) {
            listener.onPageScrolled(l / pageWidth(), (float) (l % pageWidth()) / pageWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = event.getX() - lastX;
            if (Math.abs(event.getX() - downX) > touchSlop && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY)
                    && !canScroll(this, false, (int) dx, (int) event.getX(), (int) event.getY())) {
                startDrag();
            }
            lastX = event.getX();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || adapter.getCount() == 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    int max = (adapter.getCount() - 1) * pageWidth();
                    // The scroll stops silently at both ends, where the support library can draw
                    // an edge glow.
                    scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x))), 0);
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float moved = downX - x;
                    // Only drag distance decides here: more than a quarter of the width either way
                    // moves one page. The support library also turns the page on a fast fling, and
                    // otherwise decides by how far past the page the scroll sits.
                    setCurrentItem(currentItem + (moved > getWidth() / 4f ? 1 : moved < -getWidth() / 4f ? -1 : 0), true);
                    if (getScrollX() == currentItem * pageWidth()) {
                        setScrollState(SCROLL_STATE_IDLE);
                    }
                }
                return true;
        }
        return false;
    }

    private void startDrag() {
        dragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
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
