package com.github.chrisbanes.photoview;

/** Stand-in for PhotoView's matrix listener, in the shape its caller uses: told when the zoom changes. */
public interface OnMatrixChangedListener {
    /**
     * PhotoView passes the displayed RectF here; this stub passes nothing.
     */
    void onMatrixChanged();
}
