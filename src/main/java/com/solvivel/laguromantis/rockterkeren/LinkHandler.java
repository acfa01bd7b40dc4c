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

    /** Returns false when nothing can open the link. */
    public static boolean openUri(Context context, Uri uri)
    {
        Intent intent;
        if (UrlUtils.isAppUri(uri))
        {
            String screen = uri.getHost();
            if (!Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).contains(screen))
                return false;
            intent = new Intent().setClassName(context, context.getPackageName() + "." + screen);
        }
        else
            intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no app handles the link. */
    public static void openUrl(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
