package com.galrivio.naserqatmi;

/**
 * Hears the end of an InfoTask, on the main thread.
 */
public interface InfoTaskListener {
	/**
	 * The lookup ended. responseItem holds what it found of the track (its tags, for a file), and
	 * stats the station's listener figures, or ListenerStats.empty() for a file.
	 */
	void onInfoLoaded(AudioItem responseItem, ListenerStats stats);

	/**
	 * The lookup failed. html is what the server answered instead of a status page, or null when
	 * it did not answer.
	 */
	void onInfoFailed(AudioItem responseItem, String html);
}
