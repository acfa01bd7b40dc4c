/*
 * Runnable for a failed lookup on Audio278244. The toast uses Toast.LENGTH_LONG, and the track
 * info fields and dialog are left alone.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

/**
 * Closes the fetch dialog and tells the user the track info could not be fetched.
 */
final class Audio278244_TrackInfoError implements Runnable {
	private final Audio278244 activity;

	Audio278244_TrackInfoError(Audio278244 audio) {
		this.activity = audio;
	}

	@Override
	public void run() {
		// Close the progress dialog
		activity.removeDialog(Audio278244.DIALOG_GET_TRACK_INFO);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
