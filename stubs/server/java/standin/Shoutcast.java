package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for a SHOUTcast (v1) radio server, one for each station of
 * stubs/server/files/audio/streams.json on its port: the stream at the station's path (its MP3
 * file's audio over and over, at its bitrate) and the status page /7.html, "current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate, song title", counted from the
 * listeners connected to the stream, the song being the file's "artist - title".
 */
final class Shoutcast {
    private final JSONObject station;
    private final byte[] bytes;
    private final Mp3File audio;
    /** The addresses of the listeners connected now, one entry a connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    private Shoutcast(JSONObject station) throws IOException, JSONException {
        this.station = station;
        bytes = Files.readAllBytes(new File(StandInServer.FILES, station.getString("audio")).toPath());
        audio = new Mp3File(bytes);
    }

    /** Serves the station of the data file that is on the port, if there is one. */
    static void serve(HttpServer server, int port) throws IOException {
        try {
            JSONArray stations = new JSONObject(new String(Files.readAllBytes(new File(StandInServer.FILES, "audio/streams.json").toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("stations");
            for (int i = 0; i < stations.length(); i++) {
                if (stations.getJSONObject(i).getInt("port") == port) {
                    Shoutcast shoutcast = new Shoutcast(stations.getJSONObject(i));
                    server.createContext("/7.html", shoutcast::status);
                    server.createContext(stations.getJSONObject(i).getString("path"), shoutcast::stream);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String fields;
        synchronized (listeners) {
            fields = listeners.size() + "," + (station.optBoolean("on_air") ? 1 : 0) + "," + peakListeners + "," + station.optInt("max_listeners")
                    + "," + new HashSet<>(listeners).size() + "," + audio.kbps + "," + audio.tags.get("TPE1") + " - " + audio.tags.get("TIT2");
        }
        StandInServer.send(exchange, 200, "text/html", ("<html><body>" + fields + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (!station.optBoolean("on_air") || listeners.size() >= station.optInt("max_listeners")) {
                StandInServer.send(exchange, 503, "text/plain", "The station is not on the air or is full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", station.optString("name"));
        exchange.getResponseHeaders().set("icy-br", String.valueOf(audio.kbps));
        try (OutputStream out = exchange.getResponseBody()) {
            // Length 0 makes the JDK server chunk the stream; SHOUTcast answers ICY 200 OK,
            // unchunked, and can interleave metadata when a client sends Icy-MetaData.
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(bytes, audio.audioStart, bytes.length - audio.audioStart);
                out.flush();
                Thread.sleep(audio.millis);
            }
        } catch (IOException | InterruptedException e) {
            // The listener tuned out.
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }
}
