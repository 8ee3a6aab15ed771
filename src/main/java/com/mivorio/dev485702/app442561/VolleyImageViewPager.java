package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The photo pager's ViewPager; its pages' photos are loaded through Volley. */
public class VolleyImageViewPager extends ViewPager {
    /**
     * Layout inflation calls this two-argument constructor, so the pager can be declared in XML.
     */
    public VolleyImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
