package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278151$19 implements Runnable
{
	final Audio278151 audio;
	Audio278151$19(Audio278151 audio1)
	{
		this.audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 2 is not shown on this path.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
