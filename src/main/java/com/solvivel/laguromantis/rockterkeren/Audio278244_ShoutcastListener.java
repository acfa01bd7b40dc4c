/*
 * Listener given to a ShoutcastMetadataTask for one AudioItem. It forwards loaded metadata with
 * that item to Audio278244.showTrackInfo and stores the HTML from some errors in lastBadHtml.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * Forwards track metadata lookup results for one item to the activity.
 */
final class Audio278244_ShoutcastListener implements ShoutcastMetadataTask.Listener {
	private final Audio278244 activity;
	private final AudioItem item;
	/**
	 * Constructor
	 * 
	 * @param audio activity that receives the result.
	 * @param audioItem item on which track information lookup was completed.
	 */
	Audio278244_ShoutcastListener(Audio278244 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public void onLoaded(TrackMetadata loadedMetadata) {
		// The item passed at construction is used here, not whatever item the activity holds at
		// this moment.
		activity.showTrackInfo(item, loadedMetadata);
	}

	@Override
	public void onError(String html, int resultCode) {
		// Error

		switch (resultCode) {
		// Only these two result codes store the returned HTML. Every other error is dropped.
		case -3:
		case -1:
			// For these result codes, keep the returned HTML
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
