package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio278244$19 implements Runnable {
	private final Audio278244 activity;

	Audio278244$19(Audio278244 audio) {
		this.activity = audio;
	}

	@Override
	public void run() {
		// Close the progress dialog
		activity.removeDialog(3);
		
		Toast t = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
