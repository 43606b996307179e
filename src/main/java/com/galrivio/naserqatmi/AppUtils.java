package com.galrivio.naserqatmi;

import android.content.Context;

/**
 * App-wide names and colours.
 */
public final class AppUtils {

	/** The accent colour of the app's theme. */
	public static int getDefaultAccent(Context context) {
		return ThemeAttrs.resolveColor(context, R.attr.colorAccent);
	}

	/**
	 * The name the app goes by, as shared in "listening to" texts. The accent colour is for a
	 * styled name; shared plain text has none.
	 */
	public static String getStationName(Context context, int accentColor) {
		return context.getString(R.string.app_name);
	}

	/** The top-level screen at that index of activity_000_classes; "" for none. */
	public static String getActivityName(Context context, int activityIndex) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		return ((activityIndex >= 0) && (activityIndex < names.length)) ? names[activityIndex] : "";
	}
}
