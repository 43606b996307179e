package com.galrivio.naserqatmi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background and tells its listener on the main thread; a
 * cancelled task tells nothing. doInBackground gives the stats, or null when the lookup failed.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, ListenerStats> {
	private final InfoTaskListener listener;
	/** What the lookup found of the track. */
	protected AudioItem responseItem;
	/** On failure, what the server answered, if it answered. */
	protected String html;

	protected InfoTask(InfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		if (stats != null) {
			listener.onInfoLoaded(responseItem, stats);
		}
		else {
			listener.onInfoFailed(responseItem, html);
		}
	}

	/** Keeps the tags of the retriever's source as responseItem. */
	protected ListenerStats readTags(MediaMetadataRetriever retriever, String uri) {
		AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				null, AudioItem.TrackType.AUDIO);
		item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		responseItem = item;
		return ListenerStats.empty();
	}

	protected static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing is left to free
		}
	}
}
