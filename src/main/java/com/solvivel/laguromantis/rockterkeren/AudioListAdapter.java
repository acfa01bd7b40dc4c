/*
 * Binds a Playlist to a RecyclerView. Taps and context-menu requests are passed to the two
 * listeners with the holder's adapter position, so the activity decides what they do. The row
 * highlight reads playbackState from the Playlist, which AudioService writes, so a change in
 * playback state shows only when rows are bound again, for example after setPlaylist.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title and description. The current row is marked (activated)
 * while the playlist is not stopped. A tap plays the track; a long press opens the row's context
 * menu, built by the activity.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener menuListener;
    private final TrackClickListener clickListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ContextMenuListener menuListener, TrackClickListener clickListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.menuListener = menuListener;
        this.clickListener = clickListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in length and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist; onBindViewHolder then shows empty text.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItem(position);
        row.title.setText(item != null ? item.title : "");
        row.description.setText(item != null ? item.description : "");
        // Preparing, Playing and Paused all mark the current row; only Stopped clears it.
        row.itemView.setActivated(playlist.isCurrent(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    private class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position may be RecyclerView.NO_POSITION while the row is being removed or right
            // after a data change, and it reaches the listener unchecked.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position as a tap, with the same NO_POSITION case.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
