/*
 * Holds a swappable, possibly null Playlist and reads the row count, each row's track and the
 * current-row mark from it on every bind. Row listeners are attached once per holder when it is
 * created, and each looks up the holder's position when the event happens and passes it to the
 * selection or menu listener.
 */
package com.galrivio.naserqatmi;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the row layout it is given, with the playlist's
 * current track marked. A tap on a row selects its track; a long press opens the row's context
 * menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface EpisodeOpenListener {
		void onItemSelected(int index);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	protected final Context context;
	private final EpisodeOpenListener selectionListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, EpisodeOpenListener selectionListener,
			ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole playlist is replaced, so every row is redrawn instead of reporting single item
		// changes.
		notifyDataSetChanged();
	}

	/** The track at that index; null when there is none. */
	public AudioItem getItem(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list, so no rows exist and onBindViewHolder is not
		// called.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView attaches the row itself; the parent only
		// supplies layout parameters.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read at click time rather than captured, because the holder is
				// recycled for other rows; while a row is being removed it can be
				// RecyclerView.NO_POSITION (-1).
				selectionListener.onItemSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Both branches set a colour because a recycled holder keeps the background of the row it
		// showed before.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ?
				ContextCompat.getColor(context, R.color.current_row) : Color.TRANSPARENT);
	}
}
