package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278146$19
    implements Runnable
{

    final Audio278146 activity;

    Audio278146$19(Audio278146 activity1)
    {
        activity = activity1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast, as in the success paths.
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
