package com.solvivel.laguromantis.rockterkeren;

final class Audio278146$17 implements TrackInfoListener
{
    final Audio278146 activity;
    final AudioItem item;

    Audio278146$17(Audio278146 activity1, AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // removeDialog discards dialog 3 rather than only dismissing it, so a later showDialog(3)
        // builds it again.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings, not null.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // All track fields and the flag are set before showDialog(2), which creates or prepares
        // the dialog at once.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
