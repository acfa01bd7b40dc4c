package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278132$19 implements Runnable
{
  final Audio278132 audio;

  Audio278132$19(Audio278132 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dismisses dialog 3 first; duration 1 is a long toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
