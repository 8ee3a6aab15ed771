package com.mivorio.dev485702.app442561;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Looks up what is known about a track, in the background. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {
    /** Hands the tags of the file the retriever was given to the listener, unless cancelled. */
    void readTags(MediaMetadataRetriever retriever, TrackTagsListener listener) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Extraction can be slow, so the check comes after it. A cancelled task still reads the
        // tags but never hands them on, and any tag may be null.
        if (!isCancelled()) {
            listener.onTagsRead(title, album, artist, year);
        }
    }
}
