/*
 * Binds a Playlist to RecyclerView rows and forwards taps and long presses to the screen, using
 * the row's adapter position as the track index. Each row shows the player's state for the
 * playlist's current track, and otherwise the download state the MetadataLoader reports. The
 * static addTrackEntries builds the context menu from the same two states and the service.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: each track's title, and for the current track the
 * player's state, for another its download state. A tap reports the track to the TrackClickListener; a long press opens the
 * context menu that the TrackContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * The layout of each row; it must hold the row_title and row_status views that TrackHolder
     * looks up.
     */
    private final int rowLayout;
    private Playlist playlist;
    private MetadataLoader cache;

    public AudioListAdapter(Context context, TrackClickListener clickListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist or loader rebinds every row, since the state of any row may differ.
        notifyDataSetChanged();
    }

    /** The download cache whose state the rows show; null for none. */
    public void setMetadataLoader(MetadataLoader cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null when there is none. */
    public Object getItem(int position) {
        // Unlike onBindViewHolder, this checks the index first.
        return playlist != null && playlist.isValidIndex(position) ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item != null ? item.title : "");
        // 0 means no state text; any other value is a string resource id.
        int state = 0;
        // Player state applies only to the playlist's current index; Stopped falls through to
        // default and leaves 0.
        if (position == playlist.currentIndex() && playlist.playerState != null) {
            switch (playlist.playerState) {
                case Preparing:
                    state = R.string.track_state_preparing;
                    break;
                case Playing:
                    state = R.string.track_state_playing;
                    break;
                case Paused:
                    state = R.string.track_state_paused;
                    break;
                default:
                    break;
            }
        }
        // The cache is consulted only when no player state was chosen, so a current track that is
        // paused shows paused rather than cached.
        CacheItem cached = state == 0 && cache != null && item != null ? cache.getCacheItem(item.uri) : null;
        // Queued or downloading wins over the keep flag.
        if (cached != null && (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING)) {
            state = R.string.track_downloading;
        } else if (cached != null && cached.keep) {
            state = R.string.track_cached;
        }
        holder.status.setText(state != 0 ? context.getString(state) : "");
    }

    /**
     * Adds a track's download and player entries to its context menu, each only where the
     * screens' onContextItemSelected acts on it. current tells whether the track is the one the
     * service holds for this screen.
     */
    static void addTrackEntries(ContextMenu menu, int index, AudioItem item, MetadataLoader cache,
                                AudioService service, boolean current) {
        // cache.getCacheItem must not return null here; a missing cache counts as NONE.
        CacheItem.Status cacheStatus = cache != null ? cache.getCacheItem(item.uri).status : CacheItem.Status.NONE;
        if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
            // The group id picks the action and the item id carries the track index, so one
            // selection handler gets both from the MenuItem.
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if (cache != null && cache.isItemCached(item.uri)) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        } else if (item.isCacheable() && !item.type.isStream()) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }

        // service is used unguarded whenever current is true, so it must be non-null then; for
        // other tracks, play is always offered.
        if (current && service.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else if (current && service.isPaused()) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        // Stop appears only for the current track while it is playing or paused, not while it is
        // preparing.
        if (current && (service.isPlaying() || service.isPaused())) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset position is offered on the current track, or on another track whose file is
        // downloaded, when a service is there.
        if (current || service != null && cache != null && cache.isItemDownloaded(item.uri)) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView status;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while a data change is pending, and the
            // listener then gets -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
