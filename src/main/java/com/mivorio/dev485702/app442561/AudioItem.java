package com.mivorio.dev485702.app442561;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: what it is called and where its audio comes from. */
public class AudioItem implements Parcelable {
    /** Where the uri points, as the playlist's track types name it. */
    public enum TrackType {
        /** A file in the app's assets, relative to the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file on a web server. */
        URL,
        /** A live stream. */
        STREAM,
        /** A podcast feed, whose entries become the tracks when the playlist is expanded. */
        PODCAST;

        /**
         * Only STREAM counts as live. Its player then refuses seeks.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared by every empty() call. Its fields are public, so a change to it shows everywhere.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the audio comes from a web server, so its address can be shared or downloaded. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem other) {
        // Type and uri decide. Title and tags play no part, and two null uris match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        // Two nulls count as the same track, one null does not.
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These positions are the parcel format, and createFromParcel reads the same ones. type
        // must be set.
        out.writeStringArray(new String[] {title, description, artist, album, year, uri, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // uri is at 5 and type at 6, not in constructor order.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[5], TrackType.valueOf(fields[6]));
            item.artist = fields[2];
            item.album = fields[3];
            item.year = fields[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
