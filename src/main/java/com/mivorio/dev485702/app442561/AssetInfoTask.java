/*
 * Reads the tags of the first asset descriptor on a background thread with MediaMetadataRetriever
 * and hands them to the listener through readTags.
 */
package com.mivorio.dev485702.app442561;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackTagsListener listener;

    public AssetInfoTask(TrackTagsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            readTags(retriever, listener);
        } catch (RuntimeException e) {
            // An unreadable source throws a RuntimeException; the listener still hears back, with
            // every tag null.
            listener.onTagsRead(null, null, null, null);
        } finally {
            // Runs on success and failure, so the retriever is released and the descriptor closed;
            // an IOException from closing is dropped.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
            }
        }
        return null;
    }
}
