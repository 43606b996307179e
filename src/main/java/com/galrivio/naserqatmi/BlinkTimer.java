package com.galrivio.naserqatmi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady beat, from start() until stop().
 */
public class BlinkTimer {
	private static final long BEAT_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable beat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, BEAT_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the beat; a timer already running starts over. */
	public void start() {
		handler.removeCallbacks(beat);
		handler.postDelayed(beat, BEAT_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(beat);
	}
}
