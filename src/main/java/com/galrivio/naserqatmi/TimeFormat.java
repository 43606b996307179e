package com.galrivio.naserqatmi;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {

	/** A position or length in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatPosition(int milliseconds) {
		int seconds = Math.max(milliseconds, 0) / 1000;
		int hours = seconds / 3600;
		return (hours > 0) ?
				String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60) :
				String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
