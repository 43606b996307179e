/*
 * Runs in the background on the first URI given: a MediaMetadataRetriever opens it, the inherited
 * readTags builds the result, and null means the source could not be read.
 */
package com.galrivio.naserqatmi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL.
 */
public class RemoteInfoTask extends InfoTask<String> {

	public RemoteInfoTask(InfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever, uris[0]);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}
}
