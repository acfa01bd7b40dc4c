/*
 * Static helpers that classify a link by its scheme and turn it into a short label, so the web
 * screen can choose between loading a link itself, opening one of the app's own screens or handing
 * it to another app.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.net.Uri;

/**
 * What the web screen needs to know about a link: whether it is one of the app's own links,
 * whether the WebView can show it, and a short name to show the user.
 */
public final class UrlUtils
{
    private UrlUtils()
    {
    }

    /** A link to one of the app's own screens, e.g. andromo://Audio278056. */
    public static boolean isAppUri(Uri uri)
    {
        // Case is ignored, and a link without a scheme gives false because equalsIgnoreCase(null)
        // is false.
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /** The host of a link, or the whole link when it has none (mailto:, tel: ...). */
    public static String getDisplayName(Uri uri)
    {
        String host = uri.getHost();
        return host != null && host.length() > 0 ? host : uri.toString();
    }

    /** Drops a leading "www." from a display name. */
    public static String formatDisplayName(String name)
    {
        return name.startsWith("www.") ? name.substring(4) : name;
    }

    /** Web pages, files and inline content load in place; any other scheme is handed out. */
    public static boolean shouldLoadInWebView(Uri uri)
    {
        String scheme = uri.getScheme();
        // A null scheme, as in a relative link, also loads in place.
        return scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
            || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("about")
            || scheme.equalsIgnoreCase("javascript");
    }
}
