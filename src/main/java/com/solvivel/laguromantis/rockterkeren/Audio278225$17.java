package com.solvivel.laguromantis.rockterkeren;

// Send the found info to the activity
final class Audio278225$17
    implements TrackInfoListener
{

    Audio278225$17(Audio278225 audio, AudioItem audioitem)
    {
        this$0 = audio;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.currentTrackInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings replace the previous track's values when no info was found.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, even when track info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio278225 this$0;
    final AudioItem audioItem;
}
