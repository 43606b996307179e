package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.Intent;

/**
 * A screen to start later, such as after an ad.
 */
public class DeferredLaunch {
	private final Context context;
	private final Intent intent;

	public DeferredLaunch(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	public void launch() {
		context.startActivity(intent);
	}
}
