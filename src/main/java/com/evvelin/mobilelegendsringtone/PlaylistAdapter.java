/*
 * Binds a Playlist to RecyclerView rows: one row per item in array order, with the current track
 * highlighted and a play or pause icon that follows the playlist's state. Rows are inflated from
 * the layout given to the constructor, and each holder keeps its three views so binding needs no
 * lookups. Taps and context menus report the holder's adapter position at the moment of the event,
 * not the position it was bound at.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current track, whether it plays. A tap
 * goes to the ItemClickListener; a long press opens the row's context menu, which the
 * ContextMenuListener fills and the activity's onContextItemSelected answers.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View row)
        {
            super(row);
            // The row layout must contain these three ids; otherwise findViewById returns null and
            // binding fails.
            state = (ImageView)row.findViewById(R.id.row_state);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Swapped by setPlaylist; null shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        // Redraws every row, since any item, the cursor or the play state may have changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getAdapterPosition is read at click time, so a row that moved since binding
                // reports where it is now. During a pending layout it is RecyclerView.NO_POSITION
                // (-1), for which getItem returns null.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
            {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // RecyclerView passes only positions below getItemCount, so item is not null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        boolean described = (item.description != null) && (item.description.length() > 0);
        holder.description.setText(item.description);
        // An empty or null description hides the view instead of leaving a blank line.
        holder.description.setVisibility(described ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Color 0 is transparent. Resetting it matters because a recycled holder may last have
        // shown the current track.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.row_current) : 0);
        // Only the current row gets an icon, and only while playing or paused; every other case
        // clears it for the same recycling reason.
        if (current && (playlist.state == AudioService.PlayState.Playing))
            holder.state.setImageResource(android.R.drawable.ic_media_play);
        else if (current && (playlist.state == AudioService.PlayState.Paused))
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
        else
            holder.state.setImageDrawable(null);
    }
}
