/*
 * Callback that receives one TrackInfo result when a track lookup finishes.
 */
package com.solvivel.laguromantis.rockterkeren;

/** Receives the looked-up track info; info may be null. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
