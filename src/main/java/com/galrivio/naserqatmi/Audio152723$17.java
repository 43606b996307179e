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
		// The getting-info dialog is removed and the receiver unregistered before the fields are
		// filled and the track info dialog is shown.
		audio.removeDialog(Audio152723.DIALOG_GETTING_INFO);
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

		audio.showDialog(Audio152723.DIALOG_TRACK_INFO);
	}
}
