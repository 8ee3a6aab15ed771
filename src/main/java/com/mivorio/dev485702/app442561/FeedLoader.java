package com.mivorio.dev485702.app442561;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Data;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.FieldInfo;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequest;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Loads one page of a YouTube Data API v3 feed (a channel's uploads, a playlist or a search) into
 * the videos of its channel. The feed URL is the request: the server and path it names, the
 * resource (its last segment) and its parameters. The next page's token is kept per channel.
 */
public class FeedLoader {
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";
    private static final List<String> SNIPPET = Arrays.asList("snippet");

    private final Context context;
    /** The client: its transport, JSON reader and name; each feed points it at the feed URL's server. */
    YouTube apiClient;
    /** What went wrong, for the user, when a load fails. */
    String errorMessage;

    public FeedLoader(Context context) {
        this.context = context;
        this.errorMessage = context.getString(R.string.youtube_feed_error);
        // No request initializer is set, so no credentials are sent. An API key reaches each
        // request as the feed URL's "key" parameter.
        this.apiClient = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setApplicationName(context.getPackageName()).build();
    }

    /** The channel's uploads: the channel (by the feed's id or forUsername) names its uploads playlist. */
    public boolean loadChannel(Uri feedUri, long channelId, ContentResolver contentResolver, boolean nextPage) {
        try {
            YouTube api = client(feedUri);
            // The feed URL's parameters, such as id or forUsername, choose the channel. Finding no
            // channel is reported as 404.
            List<Channel> channels = withParameters(api.channels().list(Arrays.asList("contentDetails")), feedUri).execute().getItems();
            if (channels == null || channels.isEmpty()) {
                return reportError(404);
            }
            // This request is built without withParameters, so only key and maxResults carry over
            // from the feed URL.
            YouTube.PlaylistItems.List uploads = api.playlistItems().list(SNIPPET)
                    .setPlaylistId(channels.get(0).getContentDetails().getRelatedPlaylists().getUploads())
                    .setKey(feedUri.getQueryParameter("key"));
            if (feedUri.getQueryParameter("maxResults") != null) {
                // A maxResults that is not a number throws NumberFormatException, which is not an
                // IOException.
                uploads.setMaxResults(Long.valueOf(feedUri.getQueryParameter("maxResults")));
            }
            return loadPlaylistPage(uploads, channelId, contentResolver, nextPage);
        } catch (IOException e) {
            return failed(e);
        }
    }

    public boolean loadPlaylist(Uri feedUri, long channelId, ContentResolver contentResolver, boolean nextPage) {
        try {
            return loadPlaylistPage(withParameters(client(feedUri).playlistItems().list(SNIPPET), feedUri), channelId, contentResolver, nextPage);
        } catch (IOException e) {
            return failed(e);
        }
    }

    public boolean loadSearch(Uri feedUri, long channelId, ContentResolver contentResolver, boolean nextPage) {
        try {
            YouTube.Search.List request = withParameters(client(feedUri).search().list(SNIPPET), feedUri);
            // With no kept token (the last page was reached, or no page was loaded yet), nothing
            // is fetched and the load still counts as done.
            if (nextPage && !withPageToken(request, channelId)) {
                return true;
            }
            SearchListResponse page = request.execute();
            // Places continue across pages. For example, a first page of 50 videos takes places 0
            // to 49 and keeps 50, where the next page starts.
            int place = firstPlace(channelId, nextPage);
            for (SearchResult result : page.getItems()) {
                store(contentResolver, channelId, result.getId().getVideoId(), result.getSnippet().getTitle(),
                        result.getSnippet().getDescription(), result.getSnippet().getPublishedAt(), result.getSnippet().getThumbnails(), place++);
            }
            // The last page has no next token. Putting null removes the key, so the next nextPage
            // load stops.
            keepPageToken(channelId, page.getNextPageToken(), place);
            return true;
        } catch (IOException e) {
            return failed(e);
        }
    }

    /** Sets the message for the code (an HTTP status, or 51: the feed URL names no known resource); false, as the load failed. */
    public boolean reportError(int code) {
        // It returns false so that callers can return it directly.
        errorMessage = context.getString(R.string.youtube_feed_error_code, code);
        return false;
    }

    /** An answer other than 200 gives its status; no answer keeps the general message. */
    private boolean failed(IOException e) {
        if (e instanceof HttpResponseException) {
            reportError(((HttpResponseException) e).getStatusCode());
        }
        return false;
    }

    private boolean loadPlaylistPage(YouTube.PlaylistItems.List request, long channelId, ContentResolver contentResolver, boolean nextPage)
            throws IOException {
        if (nextPage && !withPageToken(request, channelId)) {
            return true;
        }
        PlaylistItemListResponse page = request.execute();
        int place = firstPlace(channelId, nextPage);
        for (PlaylistItem item : page.getItems()) {
            store(contentResolver, channelId, item.getSnippet().getResourceId().getVideoId(), item.getSnippet().getTitle(),
                    item.getSnippet().getDescription(), item.getSnippet().getPublishedAt(), item.getSnippet().getThumbnails(), place++);
        }
        keepPageToken(channelId, page.getNextPageToken(), place);
        return true;
    }

    /** The client pointed at the feed URL's server, and at the path before the resource. */
    private YouTube client(Uri feedUri) {
        String path = feedUri.getEncodedPath();
        return new YouTube.Builder(apiClient.getRequestFactory().getTransport(), apiClient.getJsonFactory(), null)
                .setRootUrl(feedUri.getScheme() + "://" + feedUri.getEncodedAuthority() + "/")
                .setServicePath(path.substring(1, path.lastIndexOf('/') + 1))
                .setApplicationName(apiClient.getApplicationName()).build();
    }

    /**
     * The feed URL's parameters on the request, each of the type the request declares for it; but
     * the parts, which are those the loader reads.
     */
    private static <T extends YouTubeRequest<?>> T withParameters(T request, Uri feedUri) {
        for (String name : feedUri.getQueryParameterNames()) {
            // Each request already sets the parts it reads, and a feed's own "part" would replace
            // them.
            if (name.equals("part")) {
                continue;
            }
            String value = feedUri.getQueryParameter(name);
            FieldInfo field = request.getClassInfo().getFieldInfo(name);
            // Names the request does not declare are sent as strings. List parameters split on
            // commas, so "a,b" becomes [a, b]. Other values convert to the declared type, for
            // example Long for maxResults.
            Class<?> type = field == null ? String.class : field.getType();
            request.set(name, type == List.class ? Arrays.asList(value.split(",")) : Data.parsePrimitiveValue(type, value));
        }
        return request;
    }

    private SharedPreferences pageTokens() {
        return context.getSharedPreferences("com.mivorio.dev485702.app442561.YouTubePageTokens", Context.MODE_PRIVATE);
    }

    /** Asks for the page after the last one loaded; false when that was the feed's last page. */
    private boolean withPageToken(YouTubeRequest<?> request, long channelId) {
        // The token is kept under the channel id, for example "12", and the next place under
        // "12.place".
        String token = pageTokens().getString(String.valueOf(channelId), null);
        request.set("pageToken", token);
        return token != null;
    }

    /** The place in the feed of a page's first video: after the pages loaded before it. */
    private int firstPlace(long channelId, boolean nextPage) {
        return nextPage ? pageTokens().getInt(channelId + ".place", 0) : 0;
    }

    private void keepPageToken(long channelId, String nextPageToken, int nextPlace) {
        // The token and place are written in one synchronous commit, so both are saved before the
        // next page load reads them.
        pageTokens().edit().putString(String.valueOf(channelId), nextPageToken).putInt(channelId + ".place", nextPlace).commit();
    }

    /** Stores the video at its place in the feed, or updates it when the channel has it already. */
    private static void store(ContentResolver contentResolver, long channelId, String videoId, String title, String description,
            DateTime published, ThumbnailDetails thumbnails, int place) {
        ContentValues video = new ContentValues();
        video.put("channel_id", channelId);
        video.put("title", title);
        video.put("description", description);
        video.put("link", WATCH_URL + videoId);
        Thumbnail thumbnail = thumbnails == null ? null
                : thumbnails.getHigh() != null ? thumbnails.getHigh() : thumbnails.getMedium() != null ? thumbnails.getMedium() : thumbnails.getDefault();
        video.put("thumb", thumbnail == null ? null : thumbnail.getUrl());
        // Publish dates are stored in the same UTC form as feed dates, so they sort together as
        // text.
        video.put("pubdate", published == null ? null : DateFormatter.getDateString(new Date(published.getValue())));
        video.put("last_update", DateFormatter.getCurrentDateString());
        video.put("place", place);
        // The update is matched on channel and watch link, and a row is inserted only when none
        // matched. A video seen again keeps one row and takes its new place, since the provider's
        // insert checks only channels for duplicates.
        if (contentResolver.update(YouTubeContract.Items.CONTENT_URI, video, "channel_id = ? AND link = ?",
                new String[] {String.valueOf(channelId), WATCH_URL + videoId}) == 0) {
            contentResolver.insert(YouTubeContract.Items.CONTENT_URI, video);
        }
    }
}
