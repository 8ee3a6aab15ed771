/*
 * Zooms by setting the view's own scale and translation, not an image matrix as PhotoView does;
 * there is no double-tap zoom, fling or edge limit on panning, and the listener gets no RectF.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for PhotoView v2: an image view that zooms with two fingers (1x to 3x) and pans with
 * one while zoomed. While the parent may not intercept, it keeps the parent (a pager) from taking
 * the drag.
 */
public class PhotoView extends ImageView {
    private final ScaleGestureDetector scaleDetector;
    private OnMatrixChangedListener matrixListener;
    private boolean allowParentInterceptOnEdge = true;
    private float lastX;
    private float lastY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1, Math.min(3, getScale() * detector.getScaleFactor()));
                setScaleX(scale);
                setScaleY(scale);
                if (scale == 1) {
                    setTranslationX(0);
                    setTranslationY(0);
                }
                if (matrixListener != null) {
                    matrixListener.onMatrixChanged();
                }
                return true;
            }
        });
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixListener = listener;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        allowParentInterceptOnEdge = allow;
    }

    public float getScale() {
        return getScaleX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!allowParentInterceptOnEdge && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && getScale() > 1) {
            setTranslationX(getTranslationX() + event.getRawX() - lastX);
            setTranslationY(getTranslationY() + event.getRawY() - lastY);
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
