/*
 * A mutable record that AudioCacheMap reads and writes field by field. A new item starts as NONE,
 * with an empty path, progress 0 and available false.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * One entry of the cache index.
 */
public class CacheItem {

    /**
     * Shared by every unknown URI, so its fields must keep their defaults.
     */
    private static final CacheItem EMPTY = new CacheItem();

    // The file is fully downloaded and present
    public boolean available;
    public CacheState state = CacheState.NONE;
    String path = "";
    // The stored playback position
    int progress;

    /**
     * The shared entry returned for URIs that are not in the index.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Covers both download stages and playback stages of an entry.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }
}
