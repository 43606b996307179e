package com.galrivio.naserqatmi;

/* package */ final class Audio152723$16 implements
	MetadataTask.MetadataListener
{
	final Audio152723 audio;
	final AudioItem item;

	Audio152723$16(final Audio152723 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ListenerStats stats)
	{
		// Passes the track info on together with the item this listener was created for.
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onResult(final String result, final int resultType)
	{
		// Only result type -3 and a page that is not a status page replace lastBadHtml. Any other
		// type leaves the earlier value in place.
		switch (resultType)
		{
			case -3:
			case MetadataTask.RESULT_NOT_A_STATUS_PAGE:
			{// Keep the result text for these result types
				audio.lastBadHtml = result;
				break;
			}

			default:
			{// Other results aren't kept
				break;
			}
		}
	}
}
