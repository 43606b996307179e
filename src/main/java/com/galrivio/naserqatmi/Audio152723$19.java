package com.galrivio.naserqatmi;

import android.widget.Toast;

/* package */ final class Audio152723$19 implements
	Runnable
{
	final Audio152723 audio;

	Audio152723$19(final Audio152723 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Failure path. It closes the getting-info dialog and reports the failure with a long toast.
		audio.removeDialog(Audio152723.DIALOG_GETTING_INFO);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
