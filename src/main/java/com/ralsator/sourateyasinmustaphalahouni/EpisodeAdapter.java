package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its item's title, marks the current item with the player
 * state (playing or paused) and, when a download cache is given, the item's cache state. A tap
 * goes to the click listener; a long press opens a context menu that the context listener fills.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {

    public interface ItemClickListener {
        void openEpisode(int position);
    }

    public interface ItemContextListener {
        /** Fills the menu for the row at position; positions below 0 come from stale rows. */
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    private Playlist playlist;
    private AudioCacheApi cache;

    public EpisodeAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist) {
        this(context, clickListener, contextListener, playlist, null);
    }

    public EpisodeAdapter(Context context, ItemClickListener clickListener,
            ItemContextListener contextListener, Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache whose states the rows show; null shows none. */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The playlist item at position (an AudioItem), or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        holder.title.setText(title);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // Only the current row shows the player state.
        AudioService.PlayerState state = current ? playlist.state : null;
        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
            holder.stateIcon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.stateIcon.setContentDescription(context.getString(R.string.audio_row_playing));
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.stateIcon.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.stateIcon.setContentDescription(context.getString(R.string.audio_row_paused));
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            holder.stateIcon.setVisibility(View.INVISIBLE);
        }

        // NONE, READY and STOPPED say nothing worth a line.
        CacheItem.CacheState cacheState = cache != null && item != null ? cache.getState(item.url) : null;
        if (cacheState == null || cacheState == CacheItem.CacheState.NONE
                || cacheState == CacheItem.CacheState.READY || cacheState == CacheItem.CacheState.STOPPED) {
            holder.status.setVisibility(View.GONE);
        } else {
            holder.status.setText(cacheState.getLabel(context));
            holder.status.setVisibility(View.VISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final ImageView stateIcon;
        final TextView title;
        final TextView status;

        RowHolder(View view) {
            super(view);
            stateIcon = (ImageView) view.findViewById(R.id.row_state_icon);
            title = (TextView) view.findViewById(R.id.row_title);
            status = (TextView) view.findViewById(R.id.row_status);
            view.setOnClickListener(this);
            // Also makes the row long-clickable: a long press opens the context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)
                clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (contextListener != null)
                contextListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
