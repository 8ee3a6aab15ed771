/*
 * Sizes an image view so that its drawable's aspect ratio decides one or both of its dimensions.
 * The constructor reads four settings from layout attributes: which dimension follows the other,
 * an optional ancestor id, and width and height fractions. onMeasure first finds the content space
 * the measure specs allow, minus padding. It may then shrink that space to a fraction of the named
 * ancestor's size. Finally it scales the drawable's intrinsic size into that space and passes
 * exact specs to ImageView.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean heightFollowsWidth;
	private final boolean widthFollowsHeight;
	/**
	 * Holds -1 when no ancestor attribute is set, which turns the ancestor cap off.
	 */
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@SuppressWarnings("WeakerAccess")
	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The aspect attribute is a bit mask: bit 1 makes the height follow the width and bit 2
		// makes the width follow the height, so the value 3 sets both.
		this.heightFollowsWidth = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
		this.widthFollowsHeight = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// The styled attributes must be recycled once read, so every field is read before this
		// call.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// These are the content sizes the specs allow. Later steps only lower them.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Limit the available size to a fraction of the given ancestor's size
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up to the first ancestor with the given id; only that one caps the size. The
			// window root's parent is not a view, so the walk stops there.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View view = (View)parent;
				if (view.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured size.
						double parentWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
						double parentHeight = lp.height > 0 ? lp.height : view.getMeasuredHeight();
						// For example, a 600 px parent, widthRatio 0.5 and 20 px of padding give
						// 280.
						double adjWidth = (parentWidth * widthRatio) - paddingWidth;
						double adjHeight = (parentHeight * heightRatio) - paddingHeight;
						// The cap only ever shrinks the space, and a zero or negative result is
						// ignored.
						if (adjWidth > 0 && maxWidth > adjWidth) {
							maxWidth = adjWidth;
						}
						if (adjHeight > 0 && maxHeight > adjHeight) {
							maxHeight = adjHeight;
						}
					}
					break;
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if (heightFollowsWidth && widthFollowsHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller factor fits the whole drawable. With 300x400 of space and a
					// 100x200 drawable, the factors are 3 and 2, so the view becomes 200x400 plus
					// padding.
					double widthFactor = Math.abs(maxWidth / drawableWidth);
					double heightFactor = Math.abs(maxHeight / drawableHeight);

					double fillFactor = Math.min(widthFactor, heightFactor);

					// Adding 0.5 before the int cast rounds to the nearest pixel.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(paddingWidth + (int) ((drawableWidth * fillFactor) + 0.5), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(paddingHeight + (int) ((drawableHeight * fillFactor) + 0.5), MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFollowsWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// With maxWidth 300 and a 400x200 drawable, this gives (int)(150 + 0.5) = 150.
					// The width spec is passed through as given.
					int height = (int)((maxWidth * drawableHeight/drawableWidth) + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(paddingHeight + height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFollowsHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// This mirrors the height case: the width is scaled from the available height,
					// and the height spec is kept.
					int width = (int)((maxHeight * drawableWidth/drawableHeight) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingWidth + width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// With no aspect bits set, or with no drawable, the view measures like a plain
				// ImageView.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
