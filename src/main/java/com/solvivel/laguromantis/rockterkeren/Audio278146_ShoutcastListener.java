/*
 * Passes a ShoutcastMetadataTask outcome for one AudioItem to Audio278146. Metadata goes to
 * showTrackInfo together with the item, and an error message is kept in lastErrorHtml only for
 * some codes.
 */
package com.solvivel.laguromantis.rockterkeren;

final class Audio278146_ShoutcastListener implements ShoutcastMetadataTask.Listener
{
    final Audio278146 activity;
    final AudioItem item;

    Audio278146_ShoutcastListener(Audio278146 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message on the activity; all other codes are ignored.
        switch (code)
        {
        case -3:
        case -1:
            // The latest such message overwrites the previous one.
            activity.lastErrorHtml = message;
            break;
        default:
            break;
        }
    }
}
