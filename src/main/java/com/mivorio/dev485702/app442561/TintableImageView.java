/*
 * Extends ImageView with a tint held as a ColorStateList and a PorterDuff mode, applied as a color
 * filter. The tint comes from the first TintableImageView styleable attribute at inflation or from
 * setImageTint. drawableStateChanged reapplies a stateful list, so each drawable state gets its
 * own color. The mode defaults to SRC_IN.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context) {
        super(context);
        tintMode = PorterDuff.Mode.SRC_IN;
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry gets color 0, fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource reference is resolved through AppCompatResources so color-state-list
                // resources work on old versions; otherwise the attribute is read as an inline
                // color.
                int resourceId = tintTypedArray.getResourceId(0, 0);
                tintList = resourceId != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId) : tintTypedArray.getColorStateList(0);
                // Recycled before applying; a NotFoundException from the lookup is swallowed and
                // leaves the view untinted.
                tintTypedArray.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    public static void setTintColor(TintableImageView imageView, int color) {
        // Wraps one color as a stateless list, always in SRC_IN.
        imageView.setImageTint(ColorStateList.valueOf(color), PorterDuff.Mode.SRC_IN);
    }

    public final void setImageTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // A null tint clears the filter instead, and the stored null stops drawableStateChanged
        // from reapplying it.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives one color for every state, so only stateful ones need
        // recomputing.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
