/*
 * A nested-scrolling web view that adds a check for whether its content can still scroll left or
 * right, worked out from the horizontal scroll offset, range and extent.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView 
{
	public ExtendedWebView(Context context)
	{
		super(context);
	}
	
	public ExtendedWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	// negative direction checks scrolling to the left, otherwise to the right
	public final boolean canScrollHorizontallyInDirection(int direction) 
	{
        final int offset = this.computeHorizontalScrollOffset();
        // The range is the largest offset: the total content width minus the visible width.
        final int range = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();

		// A zero range means no horizontal scrolling at all; with range 500, scrolling right is
		// allowed only while the offset is below 499.
		return range != 0 && (direction < 0 ? (offset > 0) : (offset < range - 1));
	}
}
