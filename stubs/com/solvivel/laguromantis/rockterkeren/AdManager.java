/*
 * Offers the static attach and resume calls the screens make for ads; the two-argument attach
 * passes CONTENT on, and every call ends in an empty body.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it fills no ad slot and shows
 * nothing, so the slot stays empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void attach(Activity activity, LinearLayout layout)
    {
        attach(activity, layout, AdSettings.AdLocation.CONTENT);
    }

    public static void attach(Activity activity, LinearLayout layout, AdSettings.AdLocation location)
    {
    }

    public static void resume()
    {
    }
}
