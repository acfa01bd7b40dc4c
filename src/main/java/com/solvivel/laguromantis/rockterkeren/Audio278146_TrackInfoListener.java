/*
 * Turns a TrackInfo lookup result for one AudioItem into Audio278146's track info state and opens
 * DIALOG_TRACK_INFO. Title and description always come from the item, and artist, album and year
 * come from the result when there is one. The stream text is always blanked.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278146_TrackInfoListener implements TrackInfoListener
{
    final Audio278146 activity;
    final AudioItem item;

    Audio278146_TrackInfoListener(Audio278146 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // removeDialog discards the fetch dialog rather than only dismissing it, so a later
        // showDialog builds it again.
        activity.removeDialog(Audio278146.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and item references ends the lookup before any field changes or the
        // dialog opens.
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog text starts scrolled to the top for each new item.
        activity.trackInfoScrollY = 0;
        // All track fields and the flag are set before showDialog, which creates or prepares the
        // dialog at once.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio278146.DIALOG_TRACK_INFO);
    }
}
