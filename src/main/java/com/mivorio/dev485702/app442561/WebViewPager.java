/*
 * Lets the pager give horizontal drags to an ExtendedWebView child while it can scroll against the
 * drag; views of other types use ViewPager's default check.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {
    public WebViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean canScroll(final View view, final boolean checkV, final int dx, final int x, final int y) {
        return (view instanceof ExtendedWebView) ? ((ExtendedWebView) view).canScrollHorizontallyInDirection(-dx) : super.canScroll(view, checkV, dx, x, y);
    }
}
