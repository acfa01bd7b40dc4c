package com.solvivel.laguromantis.rockterkeren;

final class Audio278225$18
    implements Runnable
{

    Audio278225$18(Audio278225 audio, AudioItem audioitem)
    {
        this$0 = audio;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available. Dialog 2 shows only the item's title and
        // description.
        this$0.removeDialog(3);
        this$0.currentTrackInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio278225 this$0;
    final AudioItem audioItem;
}
