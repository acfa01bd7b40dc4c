package com.solvivel.laguromantis.rockterkeren;

final class Audio278244$17 implements TrackInfoListener {

	private final Audio278244 activity;
	private final AudioItem item;

	Audio278244$17(Audio278244 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	/**
	 * Blank strings stand in for a null result, so the table never shows stale values from an
	 * earlier track.
	 */
	@Override
	public void onTrackInfo(TrackInfo objs) {
		// Close the progress dialog
		activity.removeDialog(3);
		
		// Update the info
		activity.trackInfoTitle = item.title;
		if (null != objs) {
			activity.trackInfoArtist = objs.artist;
			activity.trackInfoAlbum = objs.album;
			activity.trackInfoYear = objs.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This listener never supplies a Shoutcast value, so that field is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The new values open at the top of dialog 2.
		activity.trackInfoScrollY = 0;
		// Mark info as shown
		activity.showingTrackInfo = true;
		activity.infoLoadTask = null; activity.pendingTrackInfoItem = null;
		// Present the dialog
		activity.showDialog(2);
	}
}
