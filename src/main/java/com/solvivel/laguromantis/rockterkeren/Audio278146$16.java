package com.solvivel.laguromantis.rockterkeren;

final class Audio278146$16 implements LoadListener.Listener
{
    final Audio278146 activity;
    final AudioItem item;

    Audio278146$16(Audio278146 activity1, AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message on the activity; all other codes are ignored.
        switch (i)
        {
        case -3:
        case -1:
            activity.lastErrorHtml = s;
            break;
        default:
            break;
        }
    }
}
