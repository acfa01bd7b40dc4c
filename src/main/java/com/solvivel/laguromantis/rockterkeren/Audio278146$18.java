package com.solvivel.laguromantis.rockterkeren;

final class Audio278146$18
    implements Runnable
{

    final Audio278146 activity;
    final AudioItem item;

    Audio278146$18(Audio278146 activity1, AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // These are the same steps as the track-info listener with no track info.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        // Every field except title and description is blanked.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
