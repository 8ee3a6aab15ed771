/*
 * Each start intent is handled on the main thread: a cancel records a time for its address in
 * cancelTimes, and any other intent raises running and starts a worker thread that runs download.
 * The worker streams the body into a ".part" file beside TO_PATH and checks cancelTimes before
 * every read. It then posts the outcome to the main-thread handler, where the cancel check, the
 * rename, the final broadcast and the decrement of running happen. cancelTimes is shared with the
 * workers under its own lock.
 */
package com.mivorio.dev485702.app442561;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a file from FROM_URI to TO_PATH, each on its own thread, and reports DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the request's
 * extras. The file gets its name only when it is whole. action.CANCEL cancels the downloads of
 * FROM_URI requested before it.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.mivorio.dev485702.app442561.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * Outcomes run on the main thread, the thread onStartCommand runs on, so they are ordered
     * against cancels and against changes to running.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The time of the last cancel of each URL. */
    private final Map<String, Long> cancelTimes = new HashMap<>();
    /**
     * Downloads started and not yet settled; the service stops itself when this drops to zero.
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is used only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            synchronized (cancelTimes) {
                // A cancel without its own TIMESTAMP counts from now, so it covers every request
                // of that address stamped up to this moment.
                cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
            // With nothing in flight, no outcome will run to stop the service, so it stops here.
            if (running == 0) {
                stopSelf();
            }
        } else {
            running++;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            }, "FileDownloader").start();
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request) {
        synchronized (cancelTimes) {
            Long cancelTime = cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
            // Example: a cancel at 5000 stops a request stamped 4000 or 5000 but not one stamped
            // 6000; a request with no TIMESTAMP reads as 0, so any cancel of its address stops it.
            return cancelTime != null && cancelTime >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        }
    }

    private void broadcast(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    private void download(final Intent request) {
        final File file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        final File part = new File(file.getPath() + ".part");
        String error = null;
        broadcast(request, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Anything but 200 is an error, reported as code and message, e.g. "404 Not
                // Found".
                error = connection.getResponseCode() + " " + connection.getResponseMessage();
            } else if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                error = "Not an audio file: " + type;
            } else {
                // getContentLength gives -1 when the server sends no length; that -1 is still
                // passed on as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    // The cancel check comes before each read, so a cancel stops the copy within
                    // one 16 KB chunk; the loop ends when read returns -1 at the end of the
                    // stream.
                    for (int n; !isCancelled(request) && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        Intent progress = new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS");
                    }
                }
            }
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so any exception still leads to
            // ERROR.
            error = String.valueOf(e.getMessage());
        }
        final String errorMessage = error;
        // The outcome is settled on the main thread, where cancels arrive: a cancel that came
        // before it wins.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled(request)) {
                    part.delete();
                    broadcast(request, "CANCELLED");
                } else if (errorMessage != null || !part.renameTo(file)) {
                    part.delete();
                    broadcast(new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage), "ERROR");
                } else {
                    broadcast(request, "DOWNLOADED");
                }
                // running is changed only here and in onStartCommand, both on the main thread, so
                // the last download to settle stops the service.
                if (--running == 0) {
                    stopSelf();
                }
            }
        });
    }
}
