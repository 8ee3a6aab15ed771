package com.github.chrisbanes.photoview;

/** Stand-in for PhotoView's matrix listener, under the single-letter name and shape its caller uses: told when the zoom changes. */
public interface d {
    void a();
}
