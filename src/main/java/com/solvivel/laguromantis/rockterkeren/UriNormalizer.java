/*
 * Rebuilds a Uri from its string form: applies the selected text options, parses the result again,
 * and optionally normalizes the scheme. normalize uses OPTIONS_DEFAULT.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.net.Uri;

/**
 * Cleans a link before it is handed to another app. Options are bits: TRIM removes surrounding
 * white space, STRIP_WHITESPACE removes all white space (never for text such as mail bodies or
 * places), LOWER_CASE_SCHEME lower-cases the scheme.
 */
public final class UriNormalizer
{
    private static final int TRIM = 8;
    static final int STRIP_WHITESPACE = 0x10;
    private static final int LOWER_CASE_SCHEME = 0x20;

    /**
     * The default set is 0x28 and the market set is 0x38; both include the trim and scheme bits.
     */
    public static final int OPTIONS_DEFAULT = TRIM | LOWER_CASE_SCHEME;
    public static final int OPTIONS_MARKET = TRIM | STRIP_WHITESPACE | LOWER_CASE_SCHEME;

    private UriNormalizer()
    {
    }

    public static Uri normalize(Uri uri)
    {
        return normalizeWithOptions(uri, OPTIONS_DEFAULT);
    }

    public static Uri normalizeWithOptions(Uri uri, int options)
    {
        String text = uri.toString();
        if ((options & TRIM) != 0)
            text = text.trim();
        if ((options & STRIP_WHITESPACE) != 0)
            text = text.replaceAll("\\s+", "");
        Uri result = Uri.parse(text);
        if ((options & LOWER_CASE_SCHEME) != 0)
            result = result.normalizeScheme();
        return result;
    }
}
