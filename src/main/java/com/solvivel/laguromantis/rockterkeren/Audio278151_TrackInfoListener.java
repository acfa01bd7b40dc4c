/*
 * Fills Audio278151's track info fields from a TrackInfo lookup for one AudioItem and then shows
 * DIALOG_TRACK_INFO. The item supplies title and description, and the result supplies artist,
 * album and year.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278151_TrackInfoListener implements TrackInfoListener
{
	final AudioItem item;
	final Audio278151 audio;
	Audio278151_TrackInfoListener(Audio278151 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The fetch dialog is removed before the track info dialog is shown.
		audio.removeDialog(Audio278151.DIALOG_GETTING_TRACK_INFO);
		// Both references are cleared before the fields change, so the lookup counts as done.
		audio.infoLoadTask = null; audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier item are not
		// carried over.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The stream text is blanked on every call, whatever the result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio278151.DIALOG_TRACK_INFO);
	}
}
