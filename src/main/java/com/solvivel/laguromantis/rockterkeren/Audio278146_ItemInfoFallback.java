/*
 * Runnable that fills Audio278146's track info fields from the AudioItem only and shows
 * DIALOG_TRACK_INFO. Before that it removes DIALOG_GETTING_TRACK_INFO and clears trackInfoTask and
 * trackInfoItem.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278146_ItemInfoFallback
    implements Runnable
{

    final Audio278146 activity;
    final AudioItem item;

    Audio278146_ItemInfoFallback(Audio278146 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // These are the same steps as the track-info listener with no track info.
        activity.removeDialog(Audio278146.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        // Every field except title and description is blanked.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A scroll of 0 opens the dialog at its top. showingTrackInfo is set before showDialog, so
        // the flag is already true while the dialog is built.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio278146.DIALOG_TRACK_INFO);
    }
}
