/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates a row and wires its tap and
 * long press once per holder, and onBindViewHolder fills the title and state for whatever position
 * that holder now shows. Taps go to the screen's selection listener. On a long press the screen
 * fills the context menu first, then addPlaybackEntries appends entries whose group id picks the
 * action and whose item id carries the row offset. setPlaylist swaps the data and rebinds every
 * row; with no playlist the list is empty and getItem gives null.
 */
package com.garvevik.crying;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per sound of a playlist: its title, and whether it is the current or the playing
 * one. A tap selects the sound; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Gets the row's adapter position at tap time, which RecyclerView gives as NO_POSITION (-1)
     * while the row is being removed.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int offset);
    }

    /** Fills the row's context menu before the playback and download entries are added. */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int offset);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            state = itemView.findViewById(R.id.track_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the event fires, not when the holder is made, because
                // a recycled holder is rebound to other rows.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int offset = holder.getAdapterPosition();
                contextMenuListener.onTrackContextMenu(menu, offset);
                addPlaybackEntries(menu, offset);
            }
        });
        return holder;
    }

    /** The groups that the screen's onContextItemSelected acts on, by the item's kind. */
    private void addPlaybackEntries(ContextMenu menu, int offset) {
        AudioItem item = getItem(offset);
        if (item == null) {
            return;
        }
        // Each entry's item id is the row offset, so the handler knows which sound it acts on,
        // while the group id alone picks the action; these five entries come for every sound.
        menu.add(6, offset, 0, R.string.audio_context_menu_track_info);
        menu.add(14, offset, 0, R.string.audio_context_menu_play);
        menu.add(16, offset, 0, R.string.audio_context_menu_pause);
        menu.add(17, offset, 0, R.string.audio_context_menu_stop);
        menu.add(18, offset, 0, R.string.audio_context_menu_clear_queue);
        // The four download entries appear only for a downloadable item that is not live, so a
        // live stream gets just the five above.
        if (item.isDownloadable() && !item.type.isLive()) {
            menu.add(11, offset, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, offset, 0, R.string.audio_context_menu_download);
            menu.add(13, offset, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, offset, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Binding only happens for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Playing takes precedence: a row that is both current and playing shows only the playing
        // label.
        if (AudioService.isPlayingTrack(playlist, position)) {
            holder.state.setText(R.string.track_playing);
        }
        else if (position == playlist.currentIndex()) {
            holder.state.setText(R.string.track_current);
        }
        else {
            // Cleared explicitly because a recycled holder would otherwise keep the label of the
            // row it showed before.
            holder.state.setText("");
        }
    }
}
