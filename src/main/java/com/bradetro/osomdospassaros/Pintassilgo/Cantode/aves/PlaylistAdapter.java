/*
 * Binds each playlist entry to a row inflated from the layout the screen passes in, writing the
 * entry's title and description into the text1 and text2 views. getItemCount and getItem treat a
 * null playlist as empty. Only getItemCount decides which positions get bound, so binding reads
 * the playlist without a null check. Row listeners are set once, when the holder is created, and
 * look up the row's position when the event fires. setPlaylist swaps the data and redraws all
 * rows.
 */
package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row per track (title and description, in the screen's own row
 * layout); the current track is marked with the play state. A tap and a long press go to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    /**
     * Given the adapter position of the row that was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill the context menu of a long-pressed row, given that row's position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The row layout must contain views with the ids text1 and text2, because binding writes to
     * both of them.
     */
    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout resource that is inflated for every row.
     */
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, since the new list may differ in length, order and current
        // track.
        notifyDataSetChanged();
    }

    /** The track at a position, or null outside the list. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Returning zero for a null playlist means onBindViewHolder is never called.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not at bind time, so it stays right after rows
                // above are inserted or removed.
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // Only positions below getItemCount reach this method, so the playlist is not null here.
        AudioItem item = playlist.getItem(position);
        String mark = "";
        // Only the current index gets a prefix, picked by playerState: one for Playing, one for
        // Paused, a third otherwise. All other rows get the empty string.
        if (playlist.isCurrentIndex(position)) {
            mark = playlist.playerState == AudioService.PlaybackState.Playing ? "\u25B6 "
                    : playlist.playerState == AudioService.PlaybackState.Paused ? "\u2016 " : "\u2022 ";
        }
        row.title.setText(mark + item.title);
        row.description.setText(item.description);
        // This is set on every bind because holders are reused, so a recycled row does not keep an
        // old highlight.
        row.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
