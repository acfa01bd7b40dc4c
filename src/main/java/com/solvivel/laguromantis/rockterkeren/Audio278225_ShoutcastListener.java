/*
 * Passes ShoutcastMetadataTask results for one AudioItem to Audio278225. onLoaded hands the
 * metadata and the item to showTrackInfo, and onError changes nothing but lastBadHtml.
 */
package com.solvivel.laguromantis.rockterkeren;

// Update audio item's metadata
final class Audio278225_ShoutcastListener
    implements ShoutcastMetadataTask.Listener
{

    Audio278225_ShoutcastListener(Audio278225 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
        switch (code)
        {
        default:
            break;

        case -3:
        case -1:
            // A later matching error overwrites the stored text.
            activity.lastBadHtml = message;
            break;
        }
    }

    final Audio278225 activity;
    final AudioItem audioItem;
}
