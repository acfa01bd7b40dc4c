package com.solvivel.laguromantis.rockterkeren;

final class Audio278151$16 implements LoadListener.Listener
{
	final Audio278151 audio;
	final AudioItem val$item;

	Audio278151$16(Audio278151 audio1, AudioItem audioitem)
	{
		audio = audio1;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata)
	{
		audio.showTrackInfo(val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 record the message in lastErrorHtml. All other codes are
		// ignored.
		switch (i)
		{
		default:
			break;

		case -3:
		case -1:
			audio.lastBadHtml = s;
			break;
		}
	}
}
