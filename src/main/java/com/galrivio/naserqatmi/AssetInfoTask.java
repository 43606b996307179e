package com.galrivio.naserqatmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

	public AssetInfoTask(InfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever, null);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				files[0].close();
			} catch (IOException e) {
				// the tags are read; a descriptor that fails to close changes nothing
			}
		}
	}
}
