package com.mivorio.dev485702.app442561;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Mp3File;

/**
 * The host's part for the audio screens: the lengths of the audio files for ShadowMediaPlayer, and
 * running the services the app starts and binds, as the system would; and what the audio tests
 * read off a screen.
 */
public final class AudioHost {
    /**
     * One start id for every service start, shared across services and raised before each start,
     * so no two starts get the same id.
     */
    private static int startId;
    /** The plain services running, one instance each, as the system keeps them. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private AudioHost() {
    }

    /**
     * Describes to ShadowMediaPlayer each audio file of the assets and of the stand-in server, and
     * to ShadowMediaMetadataRetriever the tags of the server's MP3 files.
     */
    public static void registerMedia() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // An asset is told apart by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        for (String folder : new String[] {"Audio98887", "Audio56232", "Audio58893"}) {
            for (String name : app.getAssets().list(folder)) {
                try (AssetFileDescriptor file = app.getAssets().openFd(folder + "/" + name); InputStream in = app.getAssets().open(folder + "/" + name)) {
                    // The first 44 bytes are the plain WAV header that wavMillis reads.
                    byte[] header = new byte[44];
                    in.read(header);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                            new ShadowMediaPlayer.MediaInfo(wavMillis(header), 0));
                }
            }
        }
        // The folder must exist: listFiles gives null otherwise, and the loop throws.
        for (File file : new File("stubs/server/files/audio").listFiles((folder, name) -> name.endsWith(".wav"))) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8385/audio/" + file.getName()),
                    new ShadowMediaPlayer.MediaInfo(wavMillis(Files.readAllBytes(file.toPath())), 0));
        }
        for (File file : new File("stubs/server/files/audio").listFiles((folder, name) -> name.endsWith(".mp3"))) {
            String url = "http://127.0.0.1:8385/audio/" + file.getName();
            Mp3File mp3 = new Mp3File(Files.readAllBytes(file.toPath()));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo((int) mp3.millis, 0));
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, mp3.tags.get("TIT2"));
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, mp3.tags.get("TPE1"));
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, mp3.tags.get("TALB"));
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, mp3.tags.get("TYER"));
        }
        // The stand-in radio station's stream, which plays on (an hour, here).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8385/stream"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * The phone's media store, as far as SetRingtoneService uses it: the audio rows it adds (SQLite,
     * as on the phone), each under its own uri, of the type of its file.
     */
    public static final class MediaStoreHost extends ContentProvider {
        private SQLiteDatabase audio;

        /** Puts the media store in place. */
        public static void register() {
            // Registered under the media store's authority, so the app's media store calls reach
            // this provider.
            Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each new provider starts with no rows.
            audio = SQLiteDatabase.create(null);
            audio.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Throws rather than giving -1 when a row cannot be added, for example for a column
            // the table lacks. The new row id goes at the end of the uri given.
            return ContentUris.withAppendedId(uri, audio.insertOrThrow("audio", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The selection and order given are not used: the row is always picked by the id at
            // the end of the uri.
            return audio.query("audio", projection, "_id = ?", new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        }

        @Override
        public String getType(Uri uri) {
            try (Cursor row = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
                // The type is guessed from the file name's extension; with no row for the uri,
                // there is no type.
                return row.moveToFirst() ? URLConnection.guessContentTypeFromName(row.getString(0)) : null;
            }
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Rows are never changed; no row is reported as changed.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A WAV file's length: its data size over its byte rate. */
    private static int wavMillis(byte[] wav) {
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Reads the byte rate at offset 28 and the data size at offset 40. For example, 16-bit
        // mono at 44100 Hz has 88200 bytes a second, so 176400 data bytes give 2000 ms. The long
        // 1000L keeps the product from overflowing an int for data over about 2 MB.
        return (int) (header.getInt(40) * 1000L / header.getInt(28));
    }

    /**
     * Creates the AudioService and the AudioCacheService that the screens' bindService reaches, as
     * a new process would: the services of an earlier one are gone, once what they started as they
     * ended (the cache's last save) is done, and so are its cache maps.
     */
    public static AudioService bindAudioService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Only services of the current application are destroyed; controllers from an earlier
        // application are just dropped.
        for (ServiceController<? extends Service> running : services.values()) {
            if (running.get().getApplication() == app) {
                running.destroy();
            }
        }
        services.clear();
        // Runs what the destroyed services started as they ended, before the cache maps go. Passes
        // null, so no AudioService start may be waiting here.
        startServices(null);
        AudioCacheService.registerCacheMap(AudioCacheMap.SHARED_FILE, null);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        // Only a bind with this action and component gets the cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev485702.app442561.AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        return service;
    }

    public static AudioCacheService cacheService() {
        // Only after bindAudioService; before it there is no entry and this throws.
        return (AudioCacheService) services.get(AudioCacheService.class).get();
    }

    /**
     * Hands each intent the app started a service with to that service, until no intent is left
     * and no service works on its own threads; the main thread runs what they post. Gives the
     * actions of the intents.
     */
    public static List<String> runServices(AudioService audioService) throws Exception {
        List<String> actions = new ArrayList<>();
        // Runs the main thread's work first, so services it starts are in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Up to a minute.
        for (int tries = 0; tries < 12000; tries++, Thread.sleep(5)) {
            actions.addAll(startServices(audioService));
            shadowOf(Looper.getMainLooper()).idle();
            // Ends only when no intent waits and no service still works. After the minute it
            // returns what it has, without failing.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null && !working()) {
                break;
            }
        }
        return actions;
    }

    /** True while a started service other than the cache service has not stopped itself. */
    private static boolean working() {
        for (ServiceController<? extends Service> running : services.values()) {
            // The cache service is left out: counting it would hold the loop whenever it has not
            // stopped itself.
            if (!(running.get() instanceof AudioCacheService) && !shadowOf(running.get()).isStoppedBySelf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the intents the app has started services with so far to those services, in order, the
     * manager's work done on its own thread; the main thread has not run what they post yet.
     */
    public static List<String> startServices(AudioService audioService) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // Drains the queue in order, including intents the services start while it runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            // Each intent must name its component.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> running = services.get(type);
            if (type == AudioService.class) {
                // AudioService starts always go to the bound instance, never to one made here.
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (!IntentService.class.isAssignableFrom(type)) {
                // One instance of a service, until it stops itself.
                if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                    // A service that stopped itself is replaced without being destroyed.
                    running = Robolectric.buildService(type.asSubclass(Service.class)).create();
                    services.put(type, running);
                }
                running.get().onStartCommand(intent, 0, ++startId);
            } else {
                // An IntentService gets a new instance for each intent.
                IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().startCommand(0, ++startId);
                // Waits up to a minute for its worker thread to stop it, then goes on either way.
                // The main looper is not run here.
                for (long end = System.currentTimeMillis() + 60000; !shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end; ) {
                    Thread.sleep(5);
                }
                controller.destroy();
            }
        }
        return actions;
    }

    public static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The screen's own layout manager of its list. */
    public static LinearLayoutManager layoutManager(Activity screen) {
        // Any other screen throws on the cast.
        if (screen instanceof Audio98887) {
            return ((Audio98887) screen).layoutManager;
        }
        if (screen instanceof Audio56232) {
            return ((Audio56232) screen).layoutManager;
        }
        return ((Audio58893) screen).layoutManager;
    }

    /** The titles of the rows the screen lists. */
    public static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            titles.add(((AudioItem) adapter(screen).getItem(i)).title);
        }
        return titles;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the view, then runs what it started. */
    public static void tap(Activity screen, int id, AudioService audioService) throws Exception {
        screen.findViewById(id).performClick();
        runServices(audioService);
    }

    /** Lets the tracks play for the time given. */
    public static void play(long millis) {
        // Moves the clock on by the time given, running what falls due; then runs what that posted
        // for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
