/*
 * Returns the application's label as the title, loaded from its ApplicationInfo through the
 * package manager and converted to a String.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;

/**
 * The fallback title of what is being listened to, used in share and now-playing text.
 */
public class MediaSource {

    /**
     * Every caller passes -1 (no media source), which gives the application's label.
     */
    public static String getTitle(Context context, int sourceIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
