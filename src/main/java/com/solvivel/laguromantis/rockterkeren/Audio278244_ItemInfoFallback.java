/*
 * Runnable that closes DIALOG_GET_TRACK_INFO on Audio278244 and ends the lookup by clearing
 * infoLoadTask and pendingTrackInfoItem. It fills the track info fields with the item's title and
 * description and blanks for the rest, then shows DIALOG_SHOW_TRACK_INFO.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * Fallback that shows track info using only the item's own title and description.
 */
final class Audio278244_ItemInfoFallback implements Runnable {
	private final Audio278244 activity;
	private final AudioItem item;

	Audio278244_ItemInfoFallback(Audio278244 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public void run() {
		// Close the progress dialog
		activity.removeDialog(Audio278244.DIALOG_GET_TRACK_INFO);
		// Here the lookup is finished before the fields are filled, unlike the listener in
		// Audio278244_TrackInfoListener.
		activity.infoLoadTask = null; activity.pendingTrackInfoItem = null;
		
		// Update the info
		activity.trackInfoTitle = item.title;
		// Empty strings, not null, so values from an earlier item do not remain.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// A scroll of 0 opens the dialog text at the top.
		activity.trackInfoScrollY = 0;
		// Mark info as shown
		activity.showingTrackInfo = true;
		// Present the dialog
		activity.showDialog(Audio278244.DIALOG_SHOW_TRACK_INFO);
	}
}
