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
		// This path needs no metadata. It closes dialog 3 and then shows dialog 2 with only the
		// title and description.
		audio.removeDialog(3);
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

		audio.showDialog(2);
	}
}
