/*
 * Runnable that closes dialog 3 on Audio278225 and clears currentTrackInfoTask and pendingItem. It
 * fills the track info fields from the AudioItem alone before opening dialog 2, with artist,
 * album, year and stream text set to empty strings.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278225_ItemInfoFallback
    implements Runnable
{

    Audio278225_ItemInfoFallback(Audio278225 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available. Dialog 2 shows only the item's title and
        // description.
        activity.removeDialog(3);
        activity.currentTrackInfoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Resetting to 0 makes the dialog open scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio278225 activity;
    final AudioItem audioItem;
}
