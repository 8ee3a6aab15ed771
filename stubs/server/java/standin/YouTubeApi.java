/*
 * Serves canned channels, playlists and videos from a local data file; unlike the real API, the
 * key and part parameters are ignored, every item carries its whole snippet, and page tokens are
 * PAGE followed by the item offset, such as PAGE5 for the second page of five.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the YouTube Data API v3, the calls the video feeds make: GET channels (by id),
 * playlistItems (a playlist in its own order, or a channel's uploads, newest first) and search (videos whose
 * title or description hold every word of q, optionally of one channel, newest first), answered
 * from stubs/server/files/youtube/videos.json, a page at a time (maxResults, default 5, at most
 * 50; pageToken / nextPageToken). The thumbnails are the files under youtube/thumbs.
 */
public final class YouTubeApi implements HttpHandler {
    public static final int PORT = 8383;
    private static final Comparator<JSONObject> NEWEST_FIRST = (a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt"));
    private static boolean started;

    private final JSONArray channels;
    private final JSONArray playlists;
    private final Map<String, JSONObject> videos = new HashMap<>();
    private final Map<String, String> channelOfVideo = new HashMap<>();

    private YouTubeApi() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(StandInServer.FILES, "youtube/videos.json").toPath()), StandardCharsets.UTF_8));
        channels = data.getJSONArray("channels");
        playlists = data.getJSONArray("playlists");
        for (int i = 0; i < channels.length(); i++) {
            JSONArray uploads = channels.getJSONObject(i).getJSONArray("videos");
            for (int j = 0; j < uploads.length(); j++) {
                videos.put(uploads.getJSONObject(j).getString("id"), uploads.getJSONObject(j));
                channelOfVideo.put(uploads.getJSONObject(j).getString("id"), channels.getJSONObject(i).getString("id"));
            }
        }
    }

    /** Serves the API under /youtube/v3/ on the YouTube port, once until stop. */
    public static synchronized void start() throws IOException, JSONException {
        if (!started) {
            StandInServer.start(PORT, "/youtube/v3/", new YouTubeApi());
            started = true;
        }
    }

    /** Stops serving the port: for the app, the network is gone. */
    public static synchronized void stop() {
        StandInServer.stop(PORT);
        started = false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        try {
            if (resource.equals("channels")) {
                channels(exchange, query);
            } else if (resource.equals("playlistItems")) {
                playlistItems(exchange, query);
            } else if (resource.equals("search")) {
                search(exchange, query);
            } else {
                error(exchange, 404, "notFound", "No such resource: " + resource);
            }
        } catch (JSONException e) {
            error(exchange, 500, "backendError", e.getMessage());
        }
    }

    private void channels(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        // Only id is read; a request by forUsername or mine, which the real channels call accepts,
        // gets an empty list here.
        List<String> ids = Arrays.asList(query.getOrDefault("id", "").split(","));
        JSONArray items = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (ids.contains(channel.getString("id"))) {
                items.put(new JSONObject().put("kind", "youtube#channel").put("id", channel.getString("id"))
                        .put("snippet", new JSONObject().put("title", channel.getString("title")))
                        .put("contentDetails", new JSONObject().put("relatedPlaylists", new JSONObject().put("uploads", channel.getString("uploads")))));
            }
        }
        send(exchange, new JSONObject().put("kind", "youtube#channelListResponse")
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length())).put("items", items));
    }

    private void playlistItems(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String playlistId = query.get("playlistId");
        List<JSONObject> listed = null;
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("uploads").equals(playlistId)) {
                listed = newestFirst(channels.getJSONObject(i).getJSONArray("videos"), null);
            }
        }
        for (int i = 0; i < playlists.length(); i++) {
            if (playlists.getJSONObject(i).getString("id").equals(playlistId)) {
                listed = new ArrayList<>();
                JSONArray ids = playlists.getJSONObject(i).getJSONArray("videos");
                for (int j = 0; j < ids.length(); j++) {
                    listed.add(videos.get(ids.getString(j)));
                }
            }
        }
        if (listed == null) {
            error(exchange, 404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
            return;
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject video : listed) {
            JSONObject snippet = snippet(exchange, video).put("playlistId", playlistId).put("position", items.size())
                    .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")));
            // The item id here is the playlist id, a dot and the video id; the real API gives an
            // opaque id.
            items.add(new JSONObject().put("kind", "youtube#playlistItem").put("id", playlistId + "." + video.getString("id")).put("snippet", snippet));
        }
        page(exchange, query, "youtube#playlistItemListResponse", items);
    }

    /**
     * Results are always videos sorted by publish date, whatever order or type ask for, and q
     * matches as plain substrings of title and description; the real search ranks by relevance by
     * default and can return channels and playlists too.
     */
    private void search(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (!query.containsKey("channelId") || channel.getString("id").equals(query.get("channelId"))) {
                found.addAll(newestFirst(channel.getJSONArray("videos"), query.get("q")));
            }
        }
        found.sort(NEWEST_FIRST);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject video : found) {
            items.add(new JSONObject().put("kind", "youtube#searchResult")
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id"))).put("snippet", snippet(exchange, video)));
        }
        page(exchange, query, "youtube#searchListResponse", items);
    }

    /** The videos that hold every word of q in their title or description (all without q), newest first. */
    private static List<JSONObject> newestFirst(JSONArray videos, String q) throws JSONException {
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            String text = (videos.getJSONObject(i).getString("title") + " " + videos.getJSONObject(i).getString("description")).toLowerCase(Locale.US);
            boolean matches = true;
            for (String word : q == null ? new String[0] : q.toLowerCase(Locale.US).split("\\s+")) {
                matches &= text.contains(word);
            }
            if (matches) {
                matching.add(videos.getJSONObject(i));
            }
        }
        matching.sort(NEWEST_FIRST);
        return matching;
    }

    private JSONObject snippet(HttpExchange exchange, JSONObject video) throws JSONException {
        String thumb = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/youtube/thumbs/" + video.getString("thumb");
        String channelId = channelOfVideo.get(video.getString("id"));
        return new JSONObject().put("publishedAt", video.getString("publishedAt")).put("channelId", channelId)
                .put("title", video.getString("title")).put("description", video.getString("description"))
                .put("thumbnails", new JSONObject()
                        .put("default", new JSONObject().put("url", thumb).put("width", 120).put("height", 90))
                        .put("medium", new JSONObject().put("url", thumb).put("width", 320).put("height", 180))
                        .put("high", new JSONObject().put("url", thumb).put("width", 480).put("height", 360)));
    }

    /** The page of the items that the page token and maxResults ask for; the token of the next page, when there is one. */
    private static void page(HttpExchange exchange, Map<String, String> query, String kind, List<JSONObject> items) throws IOException, JSONException {
        int size = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "5")), 50);
        String token = query.get("pageToken");
        int start;
        try {
            // A token that is not PAGE followed by digits gets 400 invalidPageToken, so a token
            // issued by the real API does not parse here.
            start = token == null ? 0 : Integer.parseInt(token.substring("PAGE".length()));
        } catch (RuntimeException e) {
            error(exchange, 400, "invalidPageToken", "The request specifies an invalid page token.");
            return;
        }
        int end = Math.min(start + size, items.size());
        JSONObject answer = new JSONObject().put("kind", kind)
                .put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", size))
                .put("items", new JSONArray(items.subList(Math.min(start, end), end)));
        if (end < items.size()) {
            answer.put("nextPageToken", "PAGE" + end);
        }
        if (start > 0) {
            answer.put("prevPageToken", "PAGE" + Math.max(0, start - size));
        }
        send(exchange, answer);
    }

    /** An error as the API gives it. */
    private static void error(HttpExchange exchange, int status, String reason, String message) throws IOException {
        try {
            JSONObject error = new JSONObject().put("code", status).put("message", message)
                    .put("errors", new JSONArray().put(new JSONObject().put("reason", reason).put("message", message).put("domain", "youtube")));
            StandInServer.send(exchange, status, "application/json; charset=UTF-8", new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, JSONObject answer) throws IOException {
        StandInServer.send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
