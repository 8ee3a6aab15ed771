/*
 * Shows a Playlist in a RecyclerView, one row per track, inflated from the layout given to the
 * constructor, with the track's title, its description and a mark visible only on the playlist's
 * current index. Each row holder passes taps and context-menu requests to the two listeners given
 * at construction, keyed by the row's adapter position. Before the context-menu listener adds its
 * own entries, the menu gets download and playback entries chosen from the track's state in the
 * shared audio cache. setPlaylist swaps the data and rebinds every row, and while the playlist is
 * null the list is empty.
 */
package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: title, description and a mark on the current track. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * A layout resource id; the layout must hold the row_title, row_description and
     * row_current_mark views that RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItemCount reports zero, so onBindViewHolder, which does not
     * check it, is not reached.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // INVISIBLE rather than GONE keeps the mark's space in the layout, so the current row and
        // the others line up alike.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The offline cache's items for a track that can be downloaded (groups 11 to 19, id = position),
     * as its entry in the shared cache file stands.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Local tracks, live streams and positions with no item get no cache entries at all.
        if (item == null || !item.isRemote() || item.type.isLiveStream()) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.SHARED_FILE);
        // Without a cache map the track is handled as an empty entry rather than skipped.
        CacheItem entry = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        switch (entry.status) {
            case QUEUED:
            case DOWNLOADING:
                // A queued or running download offers only its cancel entry: the return skips the
                // reset and delete entries below, whatever the entry's position or downloaded
                // flag.
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                return;
            case PLAYING:
            case STREAMING:
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                break;
            case PAUSED:
                menu.add(14, position, 0, R.string.audio_context_menu_continue);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                break;
            default:
                // In any other status, a finished download can be played again, and otherwise it
                // can be downloaded with or without playing.
                if (entry.downloaded) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_again);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
        }
        // Example: a downloaded, paused track with a saved position of 1200 gets Continue, Stop,
        // Reset progress and Delete download.
        if (entry.playbackPosition > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (entry.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMark;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            currentMark = itemView.findViewById(R.id.row_current_mark);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's current place in the data, which can differ from
            // the position it was bound at while changes are pending.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The cache entries go in first, so the listener's own entries follow them.
            addCacheItems(menu, position);
            contextMenuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
