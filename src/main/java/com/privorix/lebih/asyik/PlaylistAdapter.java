/*
 * Binds a Playlist to a RecyclerView, one inflated row per entry. The adapter reads the size, the
 * items and the current index from the playlist. Each RowHolder sends taps and long presses back
 * through the two listener interfaces, with the row's position at that moment. setPlaylist swaps
 * the data and redraws every row, and a null playlist counts as empty.
 */
package com.privorix.lebih.asyik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, a row per track (title and description, the current track marked) from the
 * screen's row layout, which holds the TextViews row_title and row_description. A tap goes to the
 * click listener; a long press opens the context menu that the context-menu listener fills, and
 * the chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Positions come from getAdapterPosition when the event fires, so a row that is being removed
     * can report RecyclerView.NO_POSITION (-1).
     */
    public interface ItemClickListener
    {
        void onItemClick( int position );
    }

    public interface ItemContextMenuListener
    {
        void onCreateItemContextMenu( ContextMenu menu, int position );
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener menuListener;
    /**
     * Layout resource for every row; it must hold TextViews with the ids row_title and
     * row_description, because RowHolder looks both up and binding writes to both.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter( Context context, ItemClickListener clickListener, ItemContextMenuListener menuListener, Playlist playlist, int rowLayout )
    {
        this.inflater = LayoutInflater.from( context );
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem( int position )
    {
        return playlist != null ? playlist.getItem( position ) : null;
    }

    public void setPlaylist( Playlist playlist )
    {
        this.playlist = playlist;
        // A full refresh, since nothing says which rows of the new playlist differ from the old
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        // Passing the parent gives the row proper layout params; false leaves attaching to the
        // RecyclerView.
        return new RowHolder( inflater.inflate( rowLayout, parent, false ) );
    }

    @Override
    public void onBindViewHolder( RowHolder holder, int position )
    {
        AudioItem item = getItem( position );
        // Bold type and the activated state are set on every bind, in both directions, because
        // holders are recycled; otherwise a reused row would keep the highlight of an earlier
        // current track.
        boolean current = playlist.isCurrentIndex( position );
        holder.title.setText( item != null ? item.title : "" );
        holder.title.setTypeface( null, current ? Typeface.BOLD : Typeface.NORMAL );
        holder.description.setText( item != null ? item.description : "" );
        holder.itemView.setActivated( current );
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;

        RowHolder( View row )
        {
            super( row );
            title = (TextView) row.findViewById( R.id.row_title );
            description = (TextView) row.findViewById( R.id.row_description );
            row.setOnClickListener( this );
            // Listeners are attached once per holder, not per bind, and the position is read only
            // when the event happens.
            row.setOnCreateContextMenuListener( this );
        }

        @Override
        public void onClick( View view )
        {
            clickListener.onItemClick( getAdapterPosition() );
        }

        @Override
        public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
        {
            menuListener.onCreateItemContextMenu( menu, getAdapterPosition() );
        }
    }
}
