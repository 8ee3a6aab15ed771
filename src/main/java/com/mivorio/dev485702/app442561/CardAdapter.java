/*
 * Keeps the cursor handed in by swapCursor and reads it by position: binding moves it to the row
 * being drawn, and each click handler first moves it to its holder's current position, so the
 * listeners get a cursor already on the tapped item.
 */
package com.mivorio.dev485702.app442561;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a feed list, one item of the cursor each, in the given layout and bound by the
 * screen's ItemBindingUtils: tapping a row opens its item, the row's share button shares it (a
 * list without a share listener hides the button).
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> implements MivorioRecyclerActivity.CursorAdapter {
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final MivorioRecyclerActivity activity;
    private final RssItemCallbacks.ItemOpenListener openListener;
    private final RssItemCallbacks.ItemShareListener shareListener;
    private final int itemLayout;
    private final boolean wideCard;
    private final boolean showTitles;
    private final int placeholderResId;
    private final float heightPerWidth;
    private Cursor cursor;

    /**
     * A wide card keeps its image at the aspect ratio ("16:9": width to height) whatever image it
     * shows.
     */
    public CardAdapter(MivorioRecyclerActivity activity, RssItemCallbacks.ItemOpenListener openListener,
            RssItemCallbacks.ItemShareListener shareListener, int itemLayout, boolean wideCard, boolean showTitles,
            int placeholderResId, String aspectRatio) {
        this.activity = activity;
        this.openListener = openListener;
        this.shareListener = shareListener;
        this.itemLayout = itemLayout;
        this.wideCard = wideCard;
        this.showTitles = showTitles;
        this.placeholderResId = placeholderResId;
        String[] sides = aspectRatio.split(":");
        // The ratio must be two numbers around a colon; "16:9" gives 9 / 16 = 0.5625 pixels of
        // height per pixel of width.
        this.heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    /** The loader that made the cursor closes it. */
    @Override
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        // Every row is redrawn, since the new cursor may differ at any position.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(view -> {
            // The position is read at click time because holders are reused for other rows; while
            // a row is being removed it is NO_POSITION (-1), where moveToPosition returns false
            // and the click is dropped.
            if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                openListener.onItemOpen(cursor, holder.getAdapterPosition());
            }
        });
        View share = row.findViewById(R.id.share);
        if (shareListener != null) {
            share.setOnClickListener(view -> {
                if (cursor != null && cursor.moveToPosition(holder.getAdapterPosition())) {
                    shareListener.onItemShare(cursor, holder.getAdapterPosition());
                }
            });
        } else if (share != null) {
            share.setVisibility(View.GONE);
        }
        if (wideCard) {
            row.findViewById(R.id.image).addOnLayoutChangeListener((image, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // An image 320 pixels wide at 0.5625 gets 180 pixels of height.
                int height = Math.round((right - left) * heightPerWidth);
                // Setting only a changed height lets the relayout that follows find them equal and
                // stop; the request is posted because one made during a layout pass may be
                // skipped.
                if (image.getLayoutParams().height != height) {
                    image.getLayoutParams().height = height;
                    image.post(image::requestLayout);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions match the cursor's rows, since getItemCount is the cursor's count.
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bind(holder.itemView, cursor, placeholderResId, showTitles);
    }
}
