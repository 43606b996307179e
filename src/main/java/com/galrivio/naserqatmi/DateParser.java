package com.galrivio.naserqatmi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that podcast feeds give in their pubDate, RFC 822 dates such as
 * "Tue, 02 Jun 2020 09:30:00 +0000" (the day name may be left out, the zone may be a name).
 */
public final class DateParser {

	/** The date, or null when the text is none or not such a date. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String date = text.substring(text.indexOf(',') + 1).trim();
		SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US);
		format.setLenient(false);
		return format.parse(date, new ParsePosition(0));
	}
}
