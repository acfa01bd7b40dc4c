/*
 * Runnable for the failure path of a track info lookup on Audio278146. It removes the fetch dialog
 * and shows a long toast, leaving the track info fields untouched.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278146_TrackInfoError
    implements Runnable
{

    final Audio278146 activity;

    Audio278146_TrackInfoError(Audio278146 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The fetch dialog is removed before the toast, as in the success paths.
        activity.removeDialog(Audio278146.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
