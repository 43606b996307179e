package com.galrivio.naserqatmi;

/**
 * An InfoTaskListener that takes only the track's tags: the found item, or null when the tags
 * could not be read.
 */
public interface MetadataCallback extends InfoTaskListener {
	void onTrackMetadata(AudioItem metadata);

	@Override
	default void onInfoLoaded(AudioItem responseItem, ListenerStats stats) {
		onTrackMetadata(responseItem);
	}

	@Override
	default void onInfoFailed(AudioItem responseItem, String html) {
		onTrackMetadata(null);
	}
}
