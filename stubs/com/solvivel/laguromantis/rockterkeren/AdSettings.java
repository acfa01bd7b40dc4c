package com.solvivel.laguromantis.rockterkeren;

/**
 * Stand-in for the ad network's settings: only the ad slot's location.
 */
public final class AdSettings
{
    public enum AdLocation { CONTENT }
}
