/*
 * Sends links to the right place. openUri turns the link's host into a class name in the app's
 * package, but only for hosts in the activity_000_classes array, while openUrl hands any other
 * link to the system with ACTION_VIEW.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/**
 * Opens links outside the web screen: the app's own links open the screen they name, any other
 * link goes to the app that handles it.
 */
public final class LinkHandler
{
    private LinkHandler()
    {
    }

    /** Opens the screen an app link names; returns false when the app has no such screen. */
    public static boolean openUri(Context context, Uri uri)
    {
        // The host names the screen: a host of Settings would start the package name followed by
        // .Settings.
        String screen = uri.getHost();
        // Only listed names pass, so a link cannot start a class that is not in the array; a null
        // host is not in it and returns false.
        if (!Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).contains(screen))
            return false;
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            // A listed name with no matching activity also gives false.
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no app handles the link. */
    public static void openUrl(Context context, String url)
    {
        // The exception is not caught here, so the caller must handle a link no app can open.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
