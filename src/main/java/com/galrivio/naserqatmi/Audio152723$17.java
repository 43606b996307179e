package com.galrivio.naserqatmi;

/* package */ final class Audio152723$17 implements
	MetadataCallback
{
	final Audio152723 audio;
	final AudioItem item;

	Audio152723$17(final Audio152723 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMetadata(final AudioItem metadata)
	{
		// The dialog with id 3 is removed and the receiver unregistered before the fields are
		// filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.unregisterAudioServiceReceiver();

		audio.trackInfoTitle = item.title;

		if (metadata != null)
		{// Got metadata, show it
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{// No metadata, show empty strings
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// Always cleared here. Only artist, album and year come from the metadata.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.finishTrackInfoLookup();

		audio.showingTrackInfo = true;

		audio.setTrackInfoButtons();

		audio.showDialog(2);
	}
}
