package com.solvivel.laguromantis.rockterkeren;

import android.widget.Toast;

final class Audio278225$19
    implements Runnable
{

    Audio278225$19(Audio278225 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 without showing dialog 2.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.solvivel.laguromantis.rockterkeren.R.string.unable_to_get_track_info, 1).show();
    }

    final Audio278225 this$0;
}
