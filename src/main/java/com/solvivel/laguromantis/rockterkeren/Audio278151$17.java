package com.solvivel.laguromantis.rockterkeren;

final class Audio278151$17 implements TrackInfoListener
{
	final AudioItem val$item;
	final Audio278151 audio;
	Audio278151$17(Audio278151 audio1, AudioItem audioitem)
	{
		this.audio = audio1;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.infoLoadTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = val$item.title;
		// A null trackinfo blanks artist, album and year, so values from an earlier item are not
		// carried over.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
