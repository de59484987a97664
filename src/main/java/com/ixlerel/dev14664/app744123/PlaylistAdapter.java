/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the current playlist, and
 * updatePlaylist swaps it and redraws every row. Each row is inflated from the layout passed in
 * and is wired to the two listeners once, when it is created. Those handlers read the holder's
 * adapter position when the event happens, because a holder is reused for other positions. Binding
 * fills the title and description and activates the row whose position equals the playlist's
 * current index.
 */
package com.ixlerel.dev14664.app744123;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with its title and description; the current
 * track's row is activated. A tap plays the track, a long press opens the screen's context menu
 * for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the adapter position of the tapped row, which RecyclerView reports as NO_POSITION (-1)
     * when the row is being removed or is not yet laid out.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds items to the menu for the row at the given position; as with a tap, the position can be
     * NO_POSITION (-1).
     */
    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    /**
     * Both listeners and the playlist may be null: a null listener ignores its event and a null
     * playlist shows no rows. The row layout must hold views with the ids audio_row_title and
     * audio_row_description, or binding fails on a null view.
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows this playlist in place of the earlier one */
    public void updatePlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track in this row, or null */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // A long press makes the window build its context menu for the row; the screen adds the
        // items, and the window hands the chosen one to the screen's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A missing or empty title falls back to the track's URL, so a row never shows a blank
        // title.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        holder.title.setText(title);
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // playlist cannot be null here, because getItem returned an item.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
        }
    }
}
