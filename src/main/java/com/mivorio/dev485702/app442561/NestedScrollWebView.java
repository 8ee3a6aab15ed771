/*
 * Passes both its constructors, the one for code and the one used when inflating from XML,
 * straight to WebView and adds nothing else.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view the screens' layouts use. */
public class NestedScrollWebView extends WebView {
    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
