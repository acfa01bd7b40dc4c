/*
 * Receives a TrackInfo lookup result for one AudioItem and writes it into Audio278244's track info
 * fields before showing DIALOG_SHOW_TRACK_INFO. Unlike the fallback, it clears the lookup
 * references only after the fields and flag are set, just before the dialog opens.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278244_TrackInfoListener implements TrackInfoListener {

	private final Audio278244 activity;
	private final AudioItem item;

	Audio278244_TrackInfoListener(Audio278244 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	/**
	 * Blank strings stand in for a null result, so the table never shows stale values from an
	 * earlier track.
	 */
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		// Close the progress dialog
		activity.removeDialog(Audio278244.DIALOG_GET_TRACK_INFO);
		
		// Update the info
		activity.trackInfoTitle = item.title;
		// When trackInfo is present, its artist, album and year are copied exactly as they are.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// This listener never supplies a Shoutcast value, so that field is always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The new values open at the top of the track info dialog.
		activity.trackInfoScrollY = 0;
		// Mark info as shown
		activity.showingTrackInfo = true;
		// Clearing infoLoadTask and pendingTrackInfoItem marks the lookup finished, and this runs
		// before showDialog so no lookup is pending while the dialog is built.
		activity.infoLoadTask = null; activity.pendingTrackInfoItem = null;
		// Present the dialog
		activity.showDialog(Audio278244.DIALOG_SHOW_TRACK_INFO);
	}
}
