/*
 * Holds a track's artist, album and year as plain strings, each null until it is set.
 */
package com.solvivel.laguromantis.rockterkeren;

/** Tags of a track for the info dialog. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
