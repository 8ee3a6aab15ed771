/*
 * Holds a screen's tracks with the index of the current one and moves that index through either
 * list order or a shuffled permutation kept in shuffleOrder. PlaylistBuilder gathers tracks from
 * resource arrays, or fetches the entries of podcast feeds over the network, and builds the list,
 * drawing the first shuffle when the mode asks for it. PlaylistLoader writes the list, its
 * settings, current index and player state to a private JSON file and rebuilds it through the
 * builder. The loader reports progress through a volatile state that another thread may read.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the order they play in: in list order, or
 * shuffled, and after the last track either stop or start again.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the playlist comes from: the screen's own track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The owning screen's class name, the same for every copy of this list. */
    public String id;
    public String name;
    /** The assets folder that ASSET tracks are relative to; null or "" for the assets root. */
    public String folder;
    public PlaylistSource source;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Starts as Stopped; PlaylistLoader saves and restores it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String artwork;
    public String author;
    public String settings;
    public String copyright;
    /** The web address relative track addresses are taken from. */
    public String httpPath;
    public String titleMaster;
    public String descriptionMaster;
    /** Track titles of the form "artist - title" are split into the two. */
    public boolean parseArtistTitle;
    private final List<AudioItem> items;
    /**
     * A permutation of track indexes used under SHUFFLE; playOrder redraws it when its size no
     * longer matches the tracks.
     */
    private final List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * -1 until a track is chosen.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        // A list built with no id takes its name as id; isSamePlaylist compares both.
        id = builder.id != null ? builder.id : builder.name;
        name = builder.name;
        folder = builder.folder;
        source = builder.source;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        description = builder.description;
        artwork = builder.artwork;
        author = builder.author;
        settings = builder.settings;
        copyright = builder.copyright;
        httpPath = builder.httpPath;
        titleMaster = builder.titleMaster;
        descriptionMaster = builder.descriptionMaster;
        parseArtistTitle = builder.parseArtistTitle;
        // The tracks are copied, so adding to the builder afterwards does not change this list.
        items = new ArrayList<>(builder.items);
    }

    /** True when a track of the arrays is a podcast feed, whose entries must be fetched first. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        String[] types = context.getResources().getStringArray(typesArray);
        String[] files = context.getResources().getStringArray(filesArray);
        // Only positions both arrays have are checked, and a podcast with an empty address does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistBuilder.typeOf(types[i]) == AudioItem.TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Writes a debug line before playlists are compared, when debug logging is on for the tag. */
    static void logState() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "comparing playlists");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // -1, the index before any track is chosen, is never valid.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked: an out-of-range index makes getCurrentItem return null, and next then
        // starts from the first track of the order.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track that isSameTrack matches wins; -1 when none does.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null address match a track whose address is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list of the same screen, whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        // Only id and name are compared; the tracks may differ.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /** The same tracks, playing in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        // Comparing play orders can draw a fresh shuffle for either list whose shuffle order no
        // longer matches its track count.
        return playOrder().equals(other.playOrder());
    }

    /** Draws a new shuffled order; the current track comes first, so all the others follow it. */
    public void shuffle() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // Example with four tracks and track 2 current: [3, 0, 2, 1] becomes [3, 0, 1] and then
        // [2, 3, 0, 1].
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the element at that position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A SHUFFLE list whose order is empty or out of date, for instance after the mode is
            // switched on, gets a new one here.
            if (shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // In list order a fresh 0 to size-1 list is made on every call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track that follows in the play order. A track that ended plays again under
     * ONE_TRACK; after the last track the first follows under ALL_TRACKS. False when nothing
     * follows, and the current track then stays.
     */
    public boolean next(AdvanceReason reason) {
        // ONE_TRACK repeats only when a track ends; a MANUAL advance still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // -1 when no track is current, so the next position is 0 and the first track of the order
        // is chosen.
        int position = order.indexOf(currentIndex);
        // Example: with order [2, 3, 0, 1] and track 0 current, track 1 follows; with track 1
        // current, the end is reached.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        // An empty list never moves and gives false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the track before in the play order; before the first comes the last under ALL_TRACKS. */
    public void previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        // At the first track without ALL_TRACKS nothing changes; with no current track the first
        // of the order is chosen.
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position == -1 && !order.isEmpty()) {
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /** Makes a playlist from the screen's track arrays; podcast entries are fetched by addTracks. */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String artwork;
        public String author;
        public String settings;
        public String copyright;
        public String httpPath;
        public String titleMaster;
        public String descriptionMaster;
        public boolean parseArtistTitle;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that another thread can cancel a build and watch whether it is running or
         * finished.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        private boolean failed;

        /**
         * The context is not kept; id and name stay null until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static AudioItem.TrackType typeOf(String type) {
            // Locale.ROOT keeps upper-casing the same in every locale, so " podcast " gives
            // PODCAST; a name that is no track type makes valueOf throw IllegalArgumentException.
            return AudioItem.TrackType.valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
        }

        /** Adds every track of the arrays as it stands. */
        public PlaylistBuilder fromResources(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArray);
            String[] titles = resources.getStringArray(titlesArray);
            String[] descriptions = resources.getStringArray(descriptionsArray);
            String[] types = resources.getStringArray(typesArray);
            // The files array sets the count, so the other three arrays must be at least as long;
            // podcast entries are added as they are, not fetched.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], typeOf(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, each podcast feed replaced by its entries, fetched from the network. A
         * feed that cannot be read fails the whole list (build then gives null). Stops early when
         * cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop, so isRunning is true while feeds are being fetched.
            running = true;
            try {
                // The loop stops at the first feed that fails, so no later track is added.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = typeOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        addFeedEntries(files[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } finally {
                // finished is set even when the loop is cancelled or throws, so isPending is false
                // after any run.
                running = false;
                finished = true;
            }
            return this;
        }

        private void addFeedEntries(String feedUrl) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    String title = null;
                    String text = null;
                    String summary = null;
                    String enclosure = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            // Reset at every start tag, so an empty element yields "" instead of
                            // the text of an earlier element.
                            text = "";
                            if ("item".equals(parser.getName())) {
                                // Values read before an item, such as the channel's own title, are
                                // dropped when each new item opens.
                                title = summary = enclosure = null;
                            } else if ("enclosure".equals(parser.getName())) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            text = parser.getText();
                        } else if (event == XmlPullParser.END_TAG && "title".equals(parser.getName())) {
                            // The last title and description closed inside an item are the ones
                            // kept.
                            title = text;
                        } else if (event == XmlPullParser.END_TAG && "description".equals(parser.getName())) {
                            summary = text;
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && enclosure != null) {
                            items.add(new AudioItem(title, summary, enclosure, AudioItem.TrackType.URL));
                        }
                    }
                } finally {
                    // The connection is released whether parsing ends, fails or is cancelled.
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "Could not read the feed " + feedUrl, e);
                // Entries this feed already added stay in items, but build returns null.
                failed = true;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before addTracks starts and before any cancel.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** The playlist, shuffled when its mode says so; null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(this);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so no track is placed first in the shuffle.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private storage, with its save time. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can read the progress, or set CANCELLED while a load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since 1970. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, a failed state when it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops at the end of the stream, where read gives -1, or once the state
                // turns CANCELLED.
                for (int count; (count = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, count);
                }
                // The bytes are decoded only after all are read, so a character split across two
                // reads comes out whole.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // FINISHED is set only from RUNNING, so a CANCELLED state set meanwhile is kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Unknown enum names make valueOf throw IllegalArgumentException, which is handled
                // like malformed JSON.
                Log.w(TAG, "Unreadable playlist " + filename, e);
                state = LoaderState.FAILED;
            } finally {
                // Any other exception, such as an IOException while reading, still leaves RUNNING
                // here and becomes FAILED before it propagates, so the state never stays RUNNING
                // after load.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public Playlist getPlaylist(Context context) {
            // The context is not used; null until a load has read a list, unless a list was passed
            // to the constructor.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time is taken before writing and stored in the file, where load reads
                // it back into timestamp.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so callers handle IOException alone.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("uri", item.uri).put("type", item.type.name()));
            }
            // org.json drops a key whose value is null, and fromJson's optString with a null
            // default turns a missing key back into null; the shuffle order itself is not written.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("source", playlist.source.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex).put("description", playlist.description)
                    .put("artwork", playlist.artwork).put("author", playlist.author).put("settings", playlist.settings)
                    .put("copyright", playlist.copyright).put("httpPath", playlist.httpPath).put("titleMaster", playlist.titleMaster)
                    .put("descriptionMaster", playlist.descriptionMaster).put("parseArtistTitle", playlist.parseArtistTitle)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A missing id or name comes back as null, and the list then takes its name as id.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
            builder.folder = json.optString("folder", null);
            // source, repeatMode, shuffleMode, items, currentIndex, playerState and each item's
            // type are required: the get methods throw JSONException when they are missing.
            builder.source = PlaylistSource.valueOf(json.getString("source"));
            builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            builder.description = json.optString("description", null);
            builder.artwork = json.optString("artwork", null);
            builder.author = json.optString("author", null);
            builder.settings = json.optString("settings", null);
            builder.copyright = json.optString("copyright", null);
            builder.httpPath = json.optString("httpPath", null);
            builder.titleMaster = json.optString("titleMaster", null);
            builder.descriptionMaster = json.optString("descriptionMaster", null);
            // A missing flag reads as false.
            builder.parseArtistTitle = json.optBoolean("parseArtistTitle");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
                        entry.optString("uri", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                builder.items.add(item);
            }
            // No feed is fetched here, so build always gives a list; a SHUFFLE list gets a new
            // shuffle before the saved index is restored.
            Playlist playlist = builder.build();
            // Restored after build, so the index is not checked against the track count.
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            return playlist;
        }
    }
}
