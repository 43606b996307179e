package com.galrivio.naserqatmi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and download sizes.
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

	/** A length in seconds, as formatPosition shows it. */
	public static String formatDuration(int seconds) {
		return formatPosition(seconds * 1000);
	}

	/** The format, with "%1$s of %2$s" style places, filled with the two sizes. */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, progressBytes),
				Formatter.formatFileSize(context, totalBytes));
	}

	/** The format, with one "%1$s" style place, filled with the size. */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, bytes));
	}

	/** A size for a ProgressBar, whose values are ints: in KiB, so that sizes up to 2 TiB fit. */
	public static int toProgressValue(long bytes) {
		return (int) (bytes >> 10);
	}
}
