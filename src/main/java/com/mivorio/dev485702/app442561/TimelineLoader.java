package com.mivorio.dev485702.app442561;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Loads one account's timeline through twitter4j, signed in as the app (application-only auth with
 * the consumer key and secret): the screens hold no user sign-in. twitter4j takes the API's
 * addresses from its own settings (twitter4j.properties).
 */
public class TimelineLoader extends TweetLoaderTask {
    private final ConcurrentHashMap<String, String> cache;
    private final TweetListener listener;
    private final String consumerKey;
    private final String consumerSecret;
    private final Paging paging;
    private final boolean insertAtTop;
    private final HashMap<String, String> fetchedThumbnails = new HashMap<>();
    private Date retryTime;
    private String errorMessage;

    /**
     * The cache maps the profile image addresses to the files already fetched for the screen. The
     * access token and secret (empty in the screens) are not used: the load signs in as the app.
     */
    public TimelineLoader(ConcurrentHashMap<String, String> cache, TweetListener listener, String consumerKey, String consumerSecret,
            String accessToken, String accessTokenSecret, Paging paging, boolean insertAtTop) {
        this.cache = cache;
        this.listener = listener;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.paging = paging;
        this.insertAtTop = insertAtTop;
    }

    @Override
    protected List<Tweet> doInBackground(String... screenNames) {
        // Epoch milliseconds as text, or empty when none is stored; while it lies ahead, no
        // request goes out.
        String stored = listener.getRetryTime();
        if (!stored.isEmpty() && Long.parseLong(stored) > System.currentTimeMillis()) {
            retryTime = new Date(Long.parseLong(stored));
            return null;
        }
        try {
            Twitter twitter = new TwitterFactory(new ConfigurationBuilder()
                    .setApplicationOnlyAuthEnabled(true)
                    .setOAuthConsumerKey(consumerKey)
                    .setOAuthConsumerSecret(consumerSecret)
                    .build()).getInstance();
            // A bearer token is fetched on every load before the timeline call; a failure here
            // lands in the same catch.
            twitter.getOAuth2Token();
            List<Tweet> tweets = new ArrayList<>();
            // Without paging, the default first page is loaded.
            for (twitter4j.Status status : twitter.getUserTimeline(screenNames[0], paging != null ? paging : new Paging())) {
                tweets.add(new Tweet(status, fetchThumbnail(status.getUser().getProfileImageURL())));
            }
            return tweets;
        } catch (TwitterException e) {
            if (e.exceededRateLimitation() && e.getRateLimitStatus() != null) {
                // The API gives the reset time in seconds; Date takes milliseconds.
                retryTime = new Date(e.getRateLimitStatus().getResetTimeInSeconds() * 1000L);
            } else {
                // The API's own message is preferred to the exception's.
                errorMessage = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
            }
            return null;
        }
    }

    /** The file of the image at that address, fetched once per screen; null when it can't be had. */
    private String fetchThumbnail(String address) {
        if (address == null) {
            return null;
        }
        // The screen's cache is checked first, then the files this load has already fetched.
        String path = cache.containsKey(address) ? cache.get(address) : fetchedThumbnails.get(address);
        if (path == null) {
            // The same address always maps to the same file name, so a later download overwrites
            // the file instead of adding one.
            File file = new File(System.getProperty("java.io.tmpdir"), "thumbnail_" + Integer.toHexString(address.hashCode()));
            try (InputStream in = new URL(address).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                path = file.getPath();
                // Only this load's downloads go here; onPostExecute hands them to the listener.
                fetchedThumbnails.put(address, path);
            } catch (IOException e) {
                // The row shows its placeholder.
            }
        }
        return path;
    }

    @Override
    protected void onPostExecute(List<Tweet> tweets) {
        // Rate-limited: the retry time is stored and shown, and onTweetsLoaded is skipped.
        if (retryTime != null) {
            listener.setRetryTime(String.valueOf(retryTime.getTime()));
            listener.onRateLimited(retryTime);
            return;
        }
        if (errorMessage != null) {
            listener.showError(errorMessage);
        }
        // Also after an error: only this clears the screen's loading state.
        listener.onTweetsLoaded(tweets, fetchedThumbnails, insertAtTop, paging);
    }
}
