/*
 * Binds a Playlist to RecyclerView rows and turns row taps and long presses into callbacks that
 * carry a position. The adapter holds the playlist, and setPlaylist can swap in a new one. With no
 * list it reports zero rows, so rows are bound only while a list is set. Each RowHolder registers
 * itself as its row's click and context-menu listener when it is created. On each event it reads
 * its current adapter position and passes it to the matching listener.
 */
package com.nordaria.realanimalsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per track in the screen's row layout: the row's TextView
 * android:id/text1 gets the title, and the current track's row is activated. A tap calls the click
 * listener; a long press opens a context menu that the menu listener fills, and whose items reach
 * the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface AudioItemClickListener {
        void onItemClick(int position);
    }

    public interface AudioContextMenuListener {
        void onCreateAudioContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AudioItemClickListener clickListener;
    private final AudioContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null until a list is loaded. getItem and getItemCount check for null; onBindViewHolder does
     * not, because RecyclerView binds no rows while the count is zero.
     */
    private Playlist playlist;

    /**
     * @param playlist may be null until a list is loaded
     */
    public PlaylistAdapter(Context context, AudioItemClickListener clickListener,
            AudioContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, which also moves the activated highlight to the new list's current
        // track.
        notifyDataSetChanged();
    }

    /**
     * @return the track at position, or null for a bad position or no list
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so that the row's layout params are read.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // Set on every bind, including to false, because a recycled row may still carry the
        // highlight of the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;

        RowHolder(View row) {
            super(row);
            // The row layout must contain a TextView with this id.
            title = (TextView) row.findViewById(android.R.id.text1);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, not at bind time, so it stays right after
            // rows move; it is RecyclerView.NO_POSITION while the row is being removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateAudioContextMenu(menu, getAdapterPosition());
        }
    }
}
