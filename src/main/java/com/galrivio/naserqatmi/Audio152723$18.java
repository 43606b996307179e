package com.galrivio.naserqatmi;

/* package */ final class Audio152723$18 implements
	Runnable
{
	final Audio152723 audio;
	final AudioItem item;

	Audio152723$18(final Audio152723 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This path needs no metadata. It closes the getting-info dialog and then shows the track
		// info dialog with only the title and description.
		audio.removeDialog(Audio152723.DIALOG_GETTING_INFO);
		audio.unregisterAudioServiceReceiver();

		audio.setTrackInfoButtons();

		audio.trackInfoTitle = item.title;

		// Cleared so that no artist, album or year from an earlier track is shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.finishTrackInfoLookup();

		audio.showingTrackInfo = true;

		audio.showDialog(Audio152723.DIALOG_TRACK_INFO);
	}
}
