/*
 * Static checks of the external storage state, which holds the audio cache, and one fixed setting.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.Environment;

/**
 * The cache settings and storage checks.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /**
     * Cache storage is present, even if only readable.
     */
    public static boolean isCacheAvailable() {
        String state = Environment.getExternalStorageState();
        // Read-only storage counts as available, so reading may work while writing fails;
        // isStorageWritable is the check to use before downloading.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * QUEUED downloads are started again.
     */
    public static boolean shouldResumeQueued() {
        // Always true.
        return true;
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
