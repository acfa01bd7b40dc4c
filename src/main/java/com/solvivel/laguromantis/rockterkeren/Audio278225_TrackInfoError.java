/*
 * Runnable for a failed track info lookup on Audio278225. It closes dialog 3 and shows a long
 * toast, leaving the track info fields as they were.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278225_TrackInfoError
    implements Runnable
{

    Audio278225_TrackInfoError(Audio278225 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 without showing dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio278225 activity;
}
