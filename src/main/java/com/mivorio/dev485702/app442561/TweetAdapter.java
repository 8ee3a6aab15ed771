/*
 * Binds the list of Tweet objects it is given to RecyclerView rows inflated from tweet_row. The
 * list is kept, not copied, and prepend and append change it in place before rebinding every row.
 * Each row's context menu items carry the row's adapter position as their group id, so a menu
 * handler can find the tweet through getItem. followUser opens the author's follow page through
 * IntentHelper.
 */
package com.mivorio.dev485702.app442561;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of a timeline: author, text and date. A row's context menu offers share and
 * follow_user, with the row's position as the items' group id.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.TweetViewHolder> {
    private final Activity activity;
    private final List<Tweet> tweets;

    public TweetAdapter(Activity activity, List<Tweet> tweets) {
        this.activity = activity;
        this.tweets = tweets;
    }

    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    public void prepend(Tweet tweet) {
        tweets.add(0, tweet);
        // notifyDataSetChanged rebinds all rows, not only the one added at position 0.
        notifyDataSetChanged();
    }

    public void append(Tweet tweet) {
        tweets.add(tweet);
        notifyDataSetChanged();
    }

    /**
     * Hands the follow page of the tweet's author to another app, where the user is signed in; the
     * screens pass 1 as the mode, the only way there is here.
     */
    public void followUser(Activity activity, int position, int mode) {
        // The screen name is URI-encoded into the twitter_follow_url string; the mode argument is
        // not read. When no app can open the page, nothing happens.
        try {
            IntentHelper.openUrl(activity, activity.getString(R.string.twitter_follow_url, Uri.encode(getItem(position).getScreenName())));
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public TweetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TweetViewHolder holder = new TweetViewHolder(activity.getLayoutInflater().inflate(R.layout.tweet_row, parent, false));
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position is read when the menu opens, not when the holder was made, so it
                // matches the row's current place even after prepends.
                menu.add(holder.getAdapterPosition(), R.id.share, 0, R.string.twitter_share);
                menu.add(holder.getAdapterPosition(), R.id.follow_user, 1, R.string.twitter_follow_user);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TweetViewHolder holder, int position) {
        Tweet tweet = tweets.get(position);
        holder.author.setText(activity.getString(R.string.twitter_author, tweet.getAuthorName(), tweet.getScreenName()));
        holder.text.setText(tweet.getText());
        // A relative date such as "5 minutes ago", worked out at bind time.
        holder.date.setText(DateUtils.getRelativeTimeSpanString(tweet.getCreatedAt().getTime()));
        // The thumbnail is decoded from its file on every bind. A null path clears any image left
        // on a recycled row.
        holder.thumbnail.setImageBitmap(tweet.getThumbnailPath() == null ? null : BitmapFactory.decodeFile(tweet.getThumbnailPath()));
    }

    /**
     * Looks up the four row views once for each inflated row, so binding does not repeat
     * findViewById.
     */
    static final class TweetViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView author;
        final TextView text;
        final TextView date;

        TweetViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.tweet_thumbnail);
            author = (TextView) itemView.findViewById(R.id.tweet_author);
            text = (TextView) itemView.findViewById(R.id.tweet_text);
            date = (TextView) itemView.findViewById(R.id.tweet_date);
        }
    }
}
