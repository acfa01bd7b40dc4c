/*
 * Lists the states a playlist manager job passes through: an in-progress value for each of LOAD,
 * EXPAND and SAVE, plus their success, error and cancelled outcomes.
 */
package com.solvivel.laguromantis.rockterkeren;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE jobs. The names are stored in
 * preferences and sent in broadcasts, so they must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
