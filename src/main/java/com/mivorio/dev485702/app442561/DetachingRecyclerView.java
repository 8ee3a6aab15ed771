/*
 * A RecyclerView that drops its adapter whenever it is detached from the window; its constructors
 * only pass through to RecyclerView.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView 
{
	public DetachingRecyclerView(Context context) 
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		// Passing null with true removes and recycles the current item views, so the detached view
		// no longer holds the adapter.
		swapAdapter(null, true);
	}
}
