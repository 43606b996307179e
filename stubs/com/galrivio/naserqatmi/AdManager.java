package com.galrivio.naserqatmi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: the static calls the screens make. It
 * shows no ads, leaves each ad container empty and starts a launch that waits for an ad at once.
 */
public final class AdManager {

	/** Would load a content ad into the container (which may be null); none is shown. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would fetch fresh ads. */
	public static void refresh() {
	}

	/** Would show an ad first; the launch starts at once. */
	public static void launchAfterAd(Activity activity, DeferredLaunch launch) {
		launch.launch();
	}

	public static void onActivityStopped(Activity activity) {
	}
}
