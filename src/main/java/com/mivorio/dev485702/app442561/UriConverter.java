package com.mivorio.dev485702.app442561;

import android.net.Uri;

/** The forms of a link that other apps are started with. */
public final class UriConverter {
    private UriConverter() {
    }

    /** The link in the form its target app takes; the code names the kind of target. */
    public static Uri convert(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** The link in the form a browser takes. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
