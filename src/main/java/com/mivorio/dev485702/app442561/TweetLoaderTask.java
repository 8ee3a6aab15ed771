package com.mivorio.dev485702.app442561;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import twitter4j.Paging;

/** Loads tweets in the background for a screen, which hears the outcome as a TweetListener. */
public abstract class TweetLoaderTask extends AsyncTask<String, Void, List<Tweet>> {
    /**
     * A screen that loads tweets implements this to hear how the load ended.
     */
    public interface TweetListener {
        /** The time before which Twitter is not asked again, in ms since the epoch; "" for none. */
        String getRetryTime();

        /**
         * Takes the same form as getRetryTime.
         */
        void setRetryTime(String retryTime);

        /** Twitter answers again from that time on. */
        void onRateLimited(Date retryTime);

        /**
         * The tweets, newest first (null when none came), with the thumbnails fetched for them
         * (address to file), for the paging that was asked for.
         */
        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> fetchedThumbnails, boolean insertAtTop, Paging requestedPaging);

        /**
         * The load failed for another cause than the rate limit.
         */
        void showError(String message);
    }
}
