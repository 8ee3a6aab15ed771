package com.mivorio.dev485702.app442561;

/**
 * Metadata listener for one audio item; results are passed to the outer activity, and two error
 * codes keep the returned text.
 */
final class Audio58893$16 implements MetadataFetcher.Listener {
    final Audio58893 outer;
    final AudioItem item;

    Audio58893$16(final Audio58893 audio58893, final AudioItem item) {
        this.outer = audio58893;
        this.item = item;
    }

    @Override
    public final void onMetadata(final Metadata d) {
        Audio58893.access$3300(this.outer, this.item, d);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only for codes -3 and -1 is the error text stored as lastHtml; other errors are ignored.
        if (n == -3 || n == -1) {
            this.outer.lastHtml = s;
        }
    }
}
