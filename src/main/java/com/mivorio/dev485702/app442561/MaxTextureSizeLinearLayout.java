/*
 * Records the largest bitmap size that a hardware-accelerated canvas supports into
 * TextureSizeLimits, then stops drawing.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	// LinearLayout skips onDraw unless drawing is switched on.
	setWillNotDraw(false);
}

public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	setWillNotDraw(false);
}

@Override
public void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
		TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
		TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
	}
	// Drawing is switched off after the first draw, so the limits are measured at most once.
	setWillNotDraw(true);
}

}
