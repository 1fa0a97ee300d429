/*
 * Turns a Playlist into RecyclerView rows inflated from the layout id given to the constructor.
 * RecyclerView asks getItemCount for the row count, then onCreateViewHolder and onBindViewHolder
 * for each row. Binding reads the episode from the playlist, its download state from the cache
 * provider and, for the current episode, the playlist's player state. setPlaylist and
 * setCacheListing replace this shared state and redraw every row. Each ViewHolder passes clicks
 * and context-menu requests to the listeners with its current adapter position.
 */
package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast list: each episode's title, date and download or player state. A row's
 * click and context menu are handed to the listeners with the row's position.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.ViewHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) while
     * a row is being removed or the data is changing.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null: the list then has zero rows and getItem returns null.
     */
    private Playlist playlist;
    private AudioCacheProvider cacheProvider;

    public PodcastAdapter(final Context context, final ItemClickListener clickListener,
                          final ItemMenuListener menuListener, final Playlist playlist,
                          final AudioCacheProvider cacheProvider, final int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheProvider = cacheProvider;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because the old and new playlists are not
     * compared.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Sets or, with null, clears where the rows read each episode's download state.
     */
    public void setCacheListing(final AudioCacheProvider cacheProvider) {
        this.cacheProvider = cacheProvider;
        notifyDataSetChanged();
    }

    /**
     * The episode at position, or null without a playlist or for a position out of range.
     */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final AudioItem item = getItem(position);
        // Leaves the row with whatever it showed before when no episode is found.
        if (item == null) {
            return;
        }

        // A null or empty title falls back to the resource string, so the title view stays
        // visible.
        setText(holder.title, item.title != null && item.title.length() > 0
                ? item.title : context.getString(R.string.track_has_no_title));

        // An unparsable date is shown as the raw string. A parsed one becomes relative text such
        // as "3 days ago".
        String date = item.date;
        final Date parsed = date != null ? DateParser.parse(date) : null;
        if (parsed != null) {
            date = DateUtils.getRelativeTimeSpanString(parsed.getTime()).toString();
        }
        setText(holder.date, date);

        // The current episode shows the player's state, the others their download state.
        CacheItem.CacheState state = cacheProvider != null
                ? cacheProvider.getState(item.uri) : CacheItem.CacheState.NONE;
        // The playlist is non-null here, since the item came from it. Player states other than
        // Playing and Paused keep the download state.
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlayerState.Playing) {
                state = CacheItem.CacheState.PLAYING;
            } else if (playlist.playerState == AudioService.PlayerState.Paused) {
                state = CacheItem.CacheState.PAUSED;
            }
        }
        setText(holder.status, state.getLabel(context));

        // A layout without a progress view skips this. QUEUED and DOWNLOADING show the indicator,
        // and every other state hides it.
        if (holder.progress != null) {
            holder.progress.setVisibility(state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows text in the view, or hides the view when there is none.
     */
    private static void setText(final TextView view, final String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An inner, non-static class, so each holder can reach the adapter's listeners.
     */
    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView date;
        final TextView status;
        final View progress;

        ViewHolder(final View itemView) {
            super(itemView);
            // findViewById returns null when the row layout lacks an id. setText and the progress
            // check skip those views.
            title = (TextView) itemView.findViewById(R.id.title_text);
            date = (TextView) itemView.findViewById(R.id.date_text);
            status = (TextView) itemView.findViewById(R.id.status_text);
            progress = itemView.findViewById(R.id.download_progress);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Reads the position at click time rather than at bind time, so a row moved since
            // binding reports where it is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
