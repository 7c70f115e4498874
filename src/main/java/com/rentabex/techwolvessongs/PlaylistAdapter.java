/*
 * Binds each track of a Playlist to a row with a title and a status text, and passes a row's tap
 * and its context-menu creation to the two listeners given at construction, together with the
 * row's adapter position. The status comes from the playlist's playbackState when the row is the
 * current index, and otherwise from the cache manager's label for the track's url. Either setter
 * swaps its source and redraws every row. Without a playlist the list is empty, and without a
 * cache manager rows that are not current show an empty status.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: each shows the track title and what the player or the cache is doing with
 * it. A tap and a long-press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Receives the adapter position of a tapped row. During a pending adapter update that position
     * can be RecyclerView.NO_POSITION (-1), so the receiver has to check it.
     */
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    /** Fills the context menu of a row that is long-pressed. */
    public interface CacheStatusListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final CacheStatusListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain the row_title and row_status views
     * that RowHolder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null, for example while the cache service is unbound; rows that are not current then
     * show an empty status.
     */
    private AudioCacheManager cacheManager;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, CacheStatusListener menuListener,
                           Playlist playlist, AudioCacheManager cacheManager, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheManager = cacheManager;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheManager(AudioCacheManager cacheManager) {
        this.cacheManager = cacheManager;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever Playlist.getItem returns for the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding only happens for positions below getItemCount, which is zero without a playlist,
        // so playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.status.setText(getStatusText(position, item));
    }

    /** The player's state for the current track, otherwise the cache status of the track. */
    private CharSequence getStatusText(int position, AudioItem item) {
        AudioService.PlaybackState state = playlist.playbackState;
        // Example: the current track shows the buffering text while Preparing, the PLAYING label
        // while Playing, and the PAUSED label in any other state except Stopped. A stopped current
        // track falls through to its cache status like any other row.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            if (state == AudioService.PlaybackState.Preparing) return context.getString(R.string.buffering);
            return (state == AudioService.PlaybackState.Playing ? CacheItem.CacheStatus.PLAYING
                    : CacheItem.CacheStatus.PAUSED).getLabel(context);
        }
        return cacheManager != null ? cacheManager.getStatus(item.url).getLabel(context) : "";
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 during a pending update; Podcast36019.onTrackClick
            // ignores negative positions.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The listener adds the entries; the position is passed on unchecked, and Podcast36019
            // looks the track up and returns early when there is none.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
