package com.solvivel.laguromantis.rockterkeren;

// Update audio item's metadata
final class Audio278225$16
    implements LoadListener.Listener
{

    Audio278225$16(Audio278225 audio, AudioItem audioitem)
    {
        this$0 = audio;
        audioItem = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(audioItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
        switch (i)
        {
        default:
            break;

        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        }
    }

    final Audio278225 this$0;
    final AudioItem audioItem;
}
