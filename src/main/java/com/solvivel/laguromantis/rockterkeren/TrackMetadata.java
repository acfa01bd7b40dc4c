/*
 * Turns a stats page into numeric listener and bitrate fields plus a song title, and supplies one
 * shared empty instance. parse is the only producer of filled values; the numeric fields are
 * public and mutable, while the title is fixed at construction.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * The fields of one SHOUTcast 7.html stats line:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A status other than 0 means the stream is online.
 */
public class TrackMetadata {
    /**
     * A shared instance with a blank title and all counts zero; empty() always returns this same
     * object, so callers can test for it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The song title; "" when unknown, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** No metadata. Callers compare this instance by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the stats line of a 7.html page (its tags are dropped); null if there is none. The line
     * is split into at most 7 parts, so the title keeps its commas.
     */
    static TrackMetadata parse(String page) {
        // Tags are stripped before splitting, so "<body>5,1,10,100,4,128,Band - Song, Live</body>"
        // gives the counts 5 through 128 and the title "Band - Song, Live".
        String[] parts = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page holds no stats line.
        if (parts.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(parts[6]);
        try {
            // Any non-integer among the six counts rejects the whole line instead of leaving some
            // fields filled.
            metadata.currentListeners = Integer.parseInt(parts[0].trim());
            metadata.status = Integer.parseInt(parts[1].trim());
            metadata.peakListeners = Integer.parseInt(parts[2].trim());
            metadata.maxListeners = Integer.parseInt(parts[3].trim());
            metadata.uniqueListeners = Integer.parseInt(parts[4].trim());
            metadata.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return metadata;
    }
}
