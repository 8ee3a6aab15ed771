/*
 * Runs each feed refresh or page request on the IntentService worker thread. It reads the channel
 * id, URL and paging flags from the intent extras, broadcasts FEED_STARTING, loads the feed into
 * the content provider through FeedLoader, then broadcasts FEED_PROCESSED. The last path segment
 * of the URL chooses which FeedLoader method runs. A full refresh also stores its start time in
 * shared preferences. When the load succeeds and the intent asks for it, a full refresh deletes
 * the channel's items older than that time. Failures show as toasts posted to a main-thread
 * Handler built in onCreate, and the static activeRequests counter holds back the finished
 * broadcast while any counted request is still open.
 */
package com.mivorio.dev485702.app442561;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
    /**
     * Counts requests from their FEED_STARTING broadcast to their end. It is static, so it is
     * shared by every instance of the service and outlives any one of them.
     */
    private static int activeRequests = 0;
    /**
     * Stays -1 until an intent with extras arrives. If that intent has no CHANNEL_ID extra,
     * Bundle.getLong gives 0, not -1.
     */
    private long channelId = -1;
    private String feedUrl = "";
    private Handler handler = null;

    /**
     * Shows one short toast when it runs. It is posted to the service's Handler, so the Toast is
     * made on that Handler's thread and not on the worker thread.
     */
    static final class ToastRunnable implements Runnable {
        private final Context appContext;
        private final String message;

        /**
         * Keeps the application context rather than the one passed in, so a queued runnable does
         * not hold on to the service.
         */
        public ToastRunnable(String message, Context context) {
            this.message = message;
            this.appContext = context.getApplicationContext();
        }

        public final void run() {
            if (this.appContext != null) {
                Toast.makeText(this.appContext, this.message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * Does nothing if it is called before onCreate has made the handler.
     */
    private void showToast(String text) {
        if (this.handler != null) {
            this.handler.post(new ToastRunnable(text, getApplicationContext()));
        }
    }

    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler is bound to the main looper.
        // onHandleIntent runs on a worker thread, so it must post its toasts through this Handler.
        this.handler = new Handler();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * An intent without extras is ignored entirely: no broadcast is sent and activeRequests does
     * not change.
     */
    protected void onHandleIntent(Intent workIntent) {
        Bundle extras = workIntent.getExtras();
        this.feedUrl = "";
        if (extras != null) {
            this.channelId = extras.getLong("CHANNEL_ID");
            // This can be null if the extra is missing. The check before parsing treats null and
            // empty the same way, and the request then fails.
            this.feedUrl = extras.getString("URL");
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev485702.app442561.intent.action.FEED_STARTING");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("URL", this.feedUrl);
            // Listeners can tell the start broadcast from the finished one by this flag as well as
            // by the action.
            intent.putExtra("STARTING", true);
            sendBroadcast(intent);
            // The counter goes up only after FEED_STARTING is sent. It comes down again after the
            // load whatever the outcome, so every counted request is uncounted before the check at
            // the end.
            activeRequests++;
            boolean nextPage = extras.getBoolean("NEXT_PAGE", false);
            // The timestamp is taken before any loading, so every item written in this pass has a
            // last_update at or after it.
            String refreshTimeStamp = DateFormatter.getCurrentDateString();
            // Only a full refresh records the date; loading a further page does not count as
            // refreshing the channel.
            if (!nextPage) {
                String channelIdAsString = String.valueOf(this.channelId);
                SharedPreferences prefs = getSharedPreferences("com.mivorio.dev485702.app442561.YouTubeRefreshDates", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putString(channelIdAsString, refreshTimeStamp);
                        // commit writes synchronously on this worker thread, so the date is stored
                        // before any network work starts.
                        editor.commit();
                    }
                }
            }
            ContentResolver contentResolver = getContentResolver();
            String baseUrl = this.feedUrl;
            boolean isReachable = true;
            // The reachability probe runs first. Only when it fails is the device's network state
            // checked, and if a network is available there the load still goes ahead.
            if (!ConnectivityHelper.isReachable(getString(R.string.youtube_reachability_url))) {
                // The permission lookup is done once and cached
                if (!ConnectivityHelper.permissionChecked) {
                    ConnectivityHelper.hasNetworkStatePermission = ConnectivityHelper.checkPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE");
                    ConnectivityHelper.permissionChecked = true;
                }
                // Without the permission the network state cannot be read, so the request is
                // treated as offline.
                if (!ConnectivityHelper.hasNetworkStatePermission || !ConnectivityHelper.isNetworkAvailable(this)) {
                    isReachable = false;
                } else {
                    isReachable = true;
                }
            }
            boolean success = false;
            if (isReachable) {
                FeedLoader feedLoader = new FeedLoader(this);
                long channelId = this.channelId;
                // If the URL is null or empty, or the loader has no apiClient, loading is skipped
                // and success stays false.
                if (!(baseUrl == null || baseUrl.equals("") || feedLoader.apiClient == null)) {
                    Uri feedUri = Uri.parse(baseUrl);
                    if (feedUri != null) {
                        String feedType = null;
                        if (feedUri != null) {
                            // Query parameters are not part of the path. For example, a URL whose
                            // path ends in /playlistItems followed by ?part=... gives
                            // "playlistItems" and takes case 1.
                            feedType = feedUri.getLastPathSegment();
                        }
                        int feedTypeIndex = -1;
                        if (feedType != null && !feedType.equals("")) {
                            if (feedType.equals("channels")) {
                                feedTypeIndex = 0;
                            } else if (feedType.equals("playlistItems")) {
                                feedTypeIndex = 1;
                            } else if (feedType.equals("search")) {
                                feedTypeIndex = 2;
                            } else {
                                feedTypeIndex = -1;
                            }
                        }
                        // Any other segment, or no segment at all, keeps the index at -1 and
                        // reaches the default branch.
                        switch (feedTypeIndex) {
                            case 0:
                                success = feedLoader.loadChannel(feedUri, channelId, contentResolver, nextPage);
                                break;
                            case 1:
                                success = feedLoader.loadPlaylist(feedUri, channelId, contentResolver, nextPage);
                                break;
                            case 2:
                                success = feedLoader.loadSearch(feedUri, channelId, contentResolver, nextPage);
                                break;
                            default:
                                // reportError is called here only for an unknown feed type. The
                                // other failure paths rely on whatever error state the loader
                                // already holds.
                                feedLoader.reportError(51);
                                success = false;
                                break;
                        }
                    }
                }
                if (!success) {
                    // A single toast covers every failed load, showing whatever message the loader
                    // holds at this point.
                    showToast(feedLoader.errorMessage);
                }
            } else {
                // With no connection nothing is loaded and success stays false, so the deletion
                // below is skipped too.
                showToast(getString(R.string.no_data_connection));
            }
            activeRequests--;
            // Every item refreshed in this pass got a last_update at or after refreshTimeStamp, so
            // older rows for the channel count as dropped from the feed. Paging requests skip
            // this, because one page does not hold the whole feed; a failed pass saw no item.
            if (success && extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false) && !nextPage) {
                contentResolver.delete(YouTubeContract.Items.CONTENT_URI, "channel_id= ? AND last_update < ?", new String[]{String.valueOf(this.channelId), refreshTimeStamp});
            }
            // When requests overlap, only the one that brings the counter back to zero sends
            // FEED_PROCESSED, and it carries that request's own URL.
            if (activeRequests == 0) {
                intent = new Intent();
                intent.setAction("com.mivorio.dev485702.app442561.intent.action.FEED_PROCESSED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("URL", this.feedUrl);
                intent.putExtra("STARTING", false);
                sendBroadcast(intent);
            }
        }
    }
}
