/*
 * Lists the operations on the cache index, all keyed by the URI a file comes from, so callers can
 * work with the index or with a service in front of it alike. In AudioCacheMap, readers return
 * default values for unknown URIs, and setStatus and updateProgress are the calls that reach the
 * CacheListener.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * The cache index as AudioCacheService and AudioCacheMap offer it. Entries are keyed by the URI
 * the file was downloaded from.
 */
public interface CacheClient {

    CacheItem getItem(String fromUri);

    String getCacheFolder();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    /**
     * increment is added to the stored progress, and the status is set as in setStatus.
     */
    void updateProgress(String fromUri, int increment, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String toPath);

    void setAvailable(String fromUri, boolean complete);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String createPath(String fromUri);

    interface CacheListener {
        /**
         * Called after the new state has been stored.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
