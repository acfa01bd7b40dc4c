/*
 * Receives ShoutcastMetadataTask results for one AudioItem on behalf of Audio278151. Loaded
 * metadata goes straight to showTrackInfo together with the item the listener was built for.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278151_ShoutcastListener implements ShoutcastMetadataTask.Listener
{
	final Audio278151 audio;
	final AudioItem item;

	Audio278151_ShoutcastListener(Audio278151 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only error codes -3 and -1 record the message in lastBadHtml. All other codes are
		// ignored.
		switch (code)
		{
		default:
			break;

		case -3:
		case -1:
			audio.lastBadHtml = message;
			break;
		}
	}
}
