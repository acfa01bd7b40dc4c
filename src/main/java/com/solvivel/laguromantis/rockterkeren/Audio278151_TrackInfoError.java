/*
 * Runnable run when a track info lookup on Audio278151 fails. It removes the fetch dialog and
 * shows a long toast with the unable_to_get_track_info text.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278151_TrackInfoError implements Runnable
{
	final Audio278151 audio;
	Audio278151_TrackInfoError(Audio278151 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio278151.DIALOG_GETTING_TRACK_INFO);
		// The track info dialog is not shown on this path.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
