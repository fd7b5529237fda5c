package com.torlaVio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's list: one row per track with its title and description, the
 * current track marked. A tap on a row and the row's context menu go to the screen; the menu of a
 * downloadable row also holds the audio cache's entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackClick(int adapterPos);
    }

    /** Fills a row's context menu, which a long press opens. */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int adapterPos);
    }

    /**
     * The titles of the audio cache's entries, context-menu groups 11 to 19 in order, which the
     * screens handle in onContextItemSelected.
     */
    private static final int[] CACHE_ENTRIES = {R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_play, R.string.audio_context_menu_replay, R.string.audio_context_menu_pause,
            R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind,
            R.string.audio_context_menu_delete_download};

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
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

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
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
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.stateIcon.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View stateIcon;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            stateIcon = row.findViewById(R.id.row_state_icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        public void onClick(View row) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        /**
         * The screen's entries, then, for a remote file that can be downloaded (not a live stream),
         * the cache entries. As with the screen's own, the group is the action and the item id the
         * row's position.
         */
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                for (int i = 0; i < CACHE_ENTRIES.length; i++)  menu.add(11 + i, position, 0, CACHE_ENTRIES[i]);
            }
        }
    }
}
