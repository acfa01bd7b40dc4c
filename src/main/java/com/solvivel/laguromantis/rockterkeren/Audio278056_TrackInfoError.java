package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278056_TrackInfoError implements Runnable
{
  final Audio278056 audio;

  Audio278056_TrackInfoError(Audio278056 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio278056.FETCH_DIALOG);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
