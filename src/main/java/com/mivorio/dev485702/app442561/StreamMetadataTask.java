/*
 * Fetches the /7.html status page for the stream URI passed to execute and strips the HTML tags.
 * It splits the remaining comma-separated text into counts, status, bitrate and song title, then
 * hands the StreamMetadata, or null on any failure, to the listener directly from doInBackground.
 */
package com.mivorio.dev485702.app442561;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html, which holds "current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title".
 */
public class StreamMetadataTask extends MetadataTask<String> {
    private final StreamMetadataListener listener;

    public StreamMetadataTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... streamUris) {
        StreamMetadata metadata = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUris[0]), "/7.html").openConnection();
            // Shoutcast serves the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            // The limit of 7 keeps commas in the song title inside the last field:
            // "12,1,30,100,9,128,Artist, Song" gives the title "Artist, Song".
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            metadata = new StreamMetadata();
            // Fewer than six fields or a non-numeric field throws a RuntimeException. It is caught
            // below, so a partly filled object is never delivered.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields.length > 6 ? fields[6] : "";
        } catch (IOException | RuntimeException e) {
            metadata = null;
        }
        // A cancelled task delivers nothing, not even null.
        if (!isCancelled()) {
            listener.onMetadataLoaded(metadata);
        }
        return null;
    }
}
