package com.galrivio.naserqatmi;

import android.content.Context;
import android.widget.TextView;

/**
 * The podcast list's adapter: a PlaylistAdapter whose rows also show each track's cache state,
 * read from the cache source.
 */
public class AudioListAdapter extends PlaylistAdapter {

	public interface ItemSelectionListener extends EpisodeOpenListener {
	}

	public interface ItemMenuListener extends ContextMenuListener {
	}

	private AudioCacheInterface cacheSource;

	public AudioListAdapter(Context context, ItemSelectionListener selectionListener,
			ItemMenuListener menuListener, Playlist playlist, AudioCacheInterface cacheSource) {
		super(context, selectionListener, menuListener, playlist, R.layout.audio_list_row_podcast23095);
		this.cacheSource = cacheSource;
	}

	/** The cache to show the states of; null shows none. */
	public void setCacheSource(AudioCacheInterface cacheSource) {
		this.cacheSource = cacheSource;
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		CacheItem.CacheState state = (cacheSource != null) ?
				cacheSource.getCacheState(getItem(position).uri) : CacheItem.CacheState.NONE;
		((TextView) holder.itemView.findViewById(R.id.row_status)).setText(state.getLabel(context));
	}
}
