package com.solvivel.laguromantis.rockterkeren;

final class Audio278151$18 implements Runnable
{
	final Audio278151 audio;
	final AudioItem val$item;
	Audio278151$18(Audio278151 audio1, AudioItem audioitem)
	{
		this.audio = audio1;
		this.val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows the item's own title and description with the other fields blank.
		audio.removeDialog(3);
		audio.infoLoadTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
