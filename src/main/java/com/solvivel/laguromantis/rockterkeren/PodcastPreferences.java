/*
 * Returns the player type for a context, fixed to STREAM whatever context is passed in.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;

/**
 * Player preferences. No setting writes the player type, so it is always STREAM.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
