package com.galrivio.naserqatmi;

/**
 * A live station's figures from its status page. empty() is the one instance that stands for no
 * figures; callers compare with it by reference.
 */
public class ListenerStats {
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the station is on the air. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static ListenerStats empty() {
		return EMPTY;
	}

	/** The song on the air; "" when none is named. */
	public String getSongTitle() {
		return songTitle;
	}
}
