/*
 * Runs MediaMetadataRetriever on the first execute parameter in the background and turns its tags
 * into TrackMetadata through AssetMetadataTask.fromTags, so remote and asset tracks share one tag
 * mapping.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the embedded tags of a remote (http) track; null if they cannot be read. */
public class RemoteMetadataTask extends InfoLoadTask<String> {

    public RemoteMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map selects the network overload of setDataSource; a RuntimeException
            // from it or from fromTags becomes a null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetMetadataTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on both success and failure so the retriever's native resources are
                // freed.
                retriever.release();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
