/*
 * Runnable for a failed track info lookup on Audio278132: it removes the fetch dialog and shows a
 * long toast instead of the info dialog.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278132_TrackInfoError implements Runnable
{
  final Audio278132 audio;

  Audio278132_TrackInfoError(Audio278132 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio278132.FETCH_DIALOG);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
