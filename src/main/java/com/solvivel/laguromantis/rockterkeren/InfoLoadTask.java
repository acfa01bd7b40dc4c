/*
 * Lets subclasses read track metadata in doInBackground from a parameter of type P, while this
 * base delivers the TrackMetadata result to one listener.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.AsyncTask;

/**
 * Base of the metadata tasks. The result goes to the listener on the main thread; a cancelled task
 * calls nothing.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    /** The plain metadata callback; metadata is null when nothing could be read. */
    public interface Listener {
        void onInfoLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    protected InfoLoadTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onInfoLoaded(metadata);
        }
    }
}
