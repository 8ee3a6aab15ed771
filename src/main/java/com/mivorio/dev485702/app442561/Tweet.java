package com.mivorio.dev485702.app442561;

import java.util.Date;

import twitter4j.Status;

/** One tweet of a timeline, as a row shows it: its author, text and date. */
public class Tweet {
    private final long id;
    private final String text;
    private final String authorName;
    private final String screenName;
    private final Date createdAt;
    private final String thumbnailPath;

    /** The thumbnail is the file the author's profile image was saved to, or null. */
    Tweet(Status status, String thumbnailPath) {
        // The fields are copied out of the status once, so nothing is read from it later.
        this.id = status.getId();
        this.text = status.getText();
        this.authorName = status.getUser().getName();
        this.screenName = status.getUser().getScreenName();
        this.createdAt = status.getCreatedAt();
        // Null when no profile image was fetched; the row then shows no bitmap.
        this.thumbnailPath = thumbnailPath;
    }

    public boolean hasId() {
        // Only a positive id counts; 0 or less means the tweet has none.
        return id > 0;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getScreenName() {
        return screenName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
