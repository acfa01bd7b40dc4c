/*
 * Converts a TrackInfo result for one AudioItem into Audio278225's track info fields and opens
 * dialog 2. The item always supplies title and description, while artist, album and year come from
 * the result or become empty strings.
 */
package com.solvivel.laguromantis.rockterkeren;

// Send the found info to the activity
final class Audio278225_TrackInfoListener
    implements TrackInfoListener
{

    Audio278225_TrackInfoListener(Audio278225 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 and the progress indicator are removed before dialog 2 is shown.
        activity.removeDialog(3);
        // The task and pending item are cleared right after dialog 3 goes, so the lookup ends
        // before any field changes.
        activity.currentTrackInfoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            // Empty strings replace the previous track's values when no info was found.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, even when track info was found.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Scroll returns to 0 so each item opens at the top. showingTrackInfo is set before
        // showDialog(2) builds the dialog.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio278225 activity;
    final AudioItem audioItem;
}
