/*
 * Points a MediaMetadataRetriever at the URL passed to execute and passes it with the listener to
 * readTags. If the source cannot be opened, the listener gets four nulls.
 */
package com.mivorio.dev485702.app442561;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track on a web server. */
public class UrlInfoTask extends MetadataTask<String> {
    private final TrackTagsListener listener;

    public UrlInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            readTags(retriever, listener);
        } catch (RuntimeException e) {
            listener.onTagsRead(null, null, null, null);
        } finally {
            // The retriever is released on every path, and an IOException from release is ignored.
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
