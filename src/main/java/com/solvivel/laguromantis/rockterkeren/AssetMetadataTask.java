package com.solvivel.laguromantis.rockterkeren;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the embedded tags of an asset track; null if they cannot be read. */
public class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /**
     * "Artist - Title" (or the one of them that is set) as the song title; the numbers stay 0. A
     * track with neither tag gives empty(), so only the item's own title is shown.
     */
    static TrackMetadata fromTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((artist == null || artist.length() == 0) && (title == null || title.length() == 0)) {
            return TrackMetadata.empty();
        }
        if (artist == null || artist.length() == 0) {
            return new TrackMetadata(title);
        }
        if (title == null || title.length() == 0) {
            return new TrackMetadata(artist);
        }
        return new TrackMetadata(artist + " - " + title);
    }
}
